/*
 * Maps each keyboard style to a short code and requests a keyboard by writing that code to the
 * JVM-wide system property mobile.kbrequest.
 */
package com.garvozo.vision.api.client.components.touchscreen;

import javax.swing.JComponent;

public class KeyboardRequester {
    public enum KeyboardStyle {
        Alpha_Single_Line("a1"), Alpha_Multi_Line("an"), Numeric("n"), Password("p");
        
        String code;
        
        KeyboardStyle(String s) {
            code = s;
        }
    }

    public static void requestKeyboard(JComponent comp, KeyboardStyle style) {
        System.setProperty("mobile.kbrequest", style.code);
    }
}

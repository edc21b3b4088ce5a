package com.garvozo.factorypmi.application.components.util;

import java.awt.Component;

/**
 * Touchscreen mouse listener from the Vision API, exposed under this package together with
 * the keyboard styles.
 */
public class TouchscreenMouseListener
        extends com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener {

    /**
     * Constant names are used as they stand; renaming them changes their name() strings.
     */
    public enum KeyboardStyle {
        Auto, Alphanumeric, Alphanumeric_Multiline, Keypad;
    }


    /**
     * The frame is passed straight to the Vision API superclass.
     */
    public TouchscreenMouseListener(Component mainFrame) {
        super(mainFrame);
    }

}

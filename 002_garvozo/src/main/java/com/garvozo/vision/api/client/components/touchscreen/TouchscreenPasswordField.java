/*
 * Password field that opts into the touchscreen listener with the text property, the Auto style
 * and edits only while enabled and editable; as a JPasswordField, it gets the Password mobile
 * keyboard and a masked touchscreen keyboard.
 */
package com.garvozo.vision.api.client.components.touchscreen;

import com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle;

import javax.swing.JPasswordField;

public class TouchscreenPasswordField extends JPasswordField
implements TouchscreenMouseListener.TouchscreenEnabledComponent {
    /**
     * Starts at 0, MODE_IGNORE, until setTouchscreenMode changes it.
     */
    int touchscreenMode;

    public TouchscreenPasswordField() {
        super();
    }

    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    public String getTouchscreenPropertyName() {
        return "text";
    }

    public boolean isTouchscreenEditAllowed() {
        return isEnabled() && isEditable();
    }
    
    public KeyboardStyle getTouchscreenStyle() {
        return KeyboardStyle.Auto;
    }
}

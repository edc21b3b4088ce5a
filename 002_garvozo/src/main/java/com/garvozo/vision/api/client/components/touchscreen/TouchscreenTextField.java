/*
 * Text field, sized by its column count, that opts into the touchscreen listener: text is the
 * edited property, the style is always Auto, and edits need the field to be enabled and editable.
 */
package com.garvozo.vision.api.client.components.touchscreen;

import com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle;

import javax.swing.JTextField;

public class TouchscreenTextField extends JTextField
implements TouchscreenMouseListener.TouchscreenEnabledComponent {
    /**
     * Starts at 0, MODE_IGNORE, until setTouchscreenMode changes it.
     */
    int touchscreenMode;

    public TouchscreenTextField(int columns) {
        super(columns);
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

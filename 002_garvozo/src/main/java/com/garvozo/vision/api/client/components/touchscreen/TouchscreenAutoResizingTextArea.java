/*
 * Auto-resizing text area that opts into the touchscreen listener: it exposes its text property
 * for editing, allows edits only while it is both enabled and editable, and always asks for the
 * Auto keyboard style.
 */
package com.garvozo.vision.api.client.components.touchscreen;

import com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle;
import com.jidesoft.swing.AutoResizingTextArea;

public class TouchscreenAutoResizingTextArea 
extends AutoResizingTextArea 
implements TouchscreenMouseListener.TouchscreenEnabledComponent {
    /**
     * Starts at 0, which equals MODE_IGNORE, so touch input stays off until setTouchscreenMode
     * sets 1 or 2.
     */
    int touchscreenMode;

    public TouchscreenAutoResizingTextArea(int minRows, int maxRows, int columns) {
        super(minRows, maxRows, columns);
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

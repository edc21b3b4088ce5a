/*
 * Icon property editor whose setValue only delegates to the base editor.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

public class SwingIconEditor extends SwingEditorSupport {
    public void setValue(Object value) {
        super.setValue(value);
    }
}

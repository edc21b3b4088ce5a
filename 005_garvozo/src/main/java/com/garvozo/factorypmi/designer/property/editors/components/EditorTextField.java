/*
 * A borderless, non-opaque JTextField with drag disabled, configured by init from its only
 * constructor.
 */
package com.garvozo.factorypmi.designer.property.editors.components;

import javax.swing.JTextField;

public class EditorTextField extends JTextField {

    public EditorTextField() {
        init();
    }

    protected void init() {
        setBorder(null);
        setOpaque(false);
        setDragEnabled(false);
    }
}

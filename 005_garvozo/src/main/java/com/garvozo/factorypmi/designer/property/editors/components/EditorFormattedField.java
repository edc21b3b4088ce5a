/*
 * A JFormattedTextField for property cells. Each of the four constructors passes its argument to
 * the matching superclass constructor and then runs init, which removes the border, right-aligns
 * the text and clears opacity so the cell behind shows through.
 */
package com.garvozo.factorypmi.designer.property.editors.components;

import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;

public class EditorFormattedField extends JFormattedTextField {

    public EditorFormattedField(AbstractFormatterFactory factory) {
        super(factory);
        init();
    }

    public EditorFormattedField(AbstractFormatter formatter) {
        super(formatter);
        init();
    }

    public EditorFormattedField(Format format) {
        super(format);
        init();
    }

    public EditorFormattedField(Object value) {
        super(value);
        init();
    }

    protected void init() {
        setBorder(null);
        setHorizontalAlignment(SwingConstants.RIGHT);
        setOpaque(false);
    }
}

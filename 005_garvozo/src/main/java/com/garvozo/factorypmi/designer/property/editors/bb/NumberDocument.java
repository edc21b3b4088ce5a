/*
 * Plain text document that only accepts inserts starting with a digit.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumberDocument extends PlainDocument {
    @Override
    public void insertString(int offs, String str, AttributeSet atts) throws BadLocationException {
        // Null, empty or non-digit-first inserts are silently dropped; later characters are not
        // checked.
        if (str != null && !(str.isEmpty()) && Character.isDigit(str.charAt(0))) {
            super.insertString(offs, str, atts);
        }

    }
}

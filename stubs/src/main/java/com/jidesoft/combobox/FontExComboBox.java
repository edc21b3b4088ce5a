// Stand-in for JIDE Grids combo boxes: a combo box for a font, shown as "family size", with a font
// chooser as its popup.
package com.jidesoft.combobox;

import java.awt.Font;

public class FontExComboBox extends AbstractComboBox {

    public Font getSelectedFont() {
        Object item = getSelectedItem();
        return item instanceof Font f ? f : null;
    }

    public void setSelectedFont(Font font) {
        setSelectedItem(font);
    }

    @Override
    protected String convertElementToString(Object item) {
        if (item instanceof Font f) {
            return f.getFamily() + " " + f.getSize() + (f.isBold() ? " bold" : "") + (f.isItalic() ? " italic" : "");
        }
        return super.convertElementToString(item);
    }

    /** The chooser shown as the popup. */
    protected PopupPanel createFontChooserPanel() {
        return new FontChooserPanel();
    }

    @Override
    public PopupPanel createPopupComponent() {
        return createFontChooserPanel();
    }
}

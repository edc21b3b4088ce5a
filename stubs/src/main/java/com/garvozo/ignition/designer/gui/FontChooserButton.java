// Stand-in for the host platform: a button showing a font, which lets the user choose another; the
// choice is the bound property "selectedFont".
package com.garvozo.ignition.designer.gui;

import java.awt.Font;

import javax.swing.JButton;

public class FontChooserButton extends JButton {
    private Font selectedFont;

    public FontChooserButton() {
        addActionListener(e -> {
            Font f = FontChooser.showFontChooser(this, selectedFont);
            if (f != null) {
                setSelectedFont(f);
            }
        });
        setSelectedFont(new Font(Font.DIALOG, Font.PLAIN, 12));
    }

    public Font getSelectedFont() {
        return selectedFont;
    }

    public void setSelectedFont(Font font) {
        Font old = selectedFont;
        selectedFont = font;
        setText(font == null ? "-" : font.getFamily() + " " + font.getSize());
        firePropertyChange("selectedFont", old, font);
    }
}

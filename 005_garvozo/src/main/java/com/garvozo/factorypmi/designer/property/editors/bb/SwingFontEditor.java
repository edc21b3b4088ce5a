package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.designer.gui.FontChooser;

import java.awt.Font;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Editor for java.awt.Font values: a label describing the font, drawn in that font's family and
 * style, and a button opening the font chooser.
 */
public class SwingFontEditor extends ConfiguratorEditorSupport {

    private JLabel label;
    private JButton chooseButton;

    @Override
    protected void initComponents() {
        label = new JLabel();
        // Lets the label shrink in a narrow column; the button stays visible.
        label.setMinimumSize(TINY_DIMENSION);

        chooseButton = new EditorButton(VectorIcons.get("edit"));
        chooseButton.setMargin(BUTTON_MARGIN);
        chooseButton.addActionListener(e -> {
            // The current font, possibly null, is passed to the chooser as its start value.
            Font chosen = FontChooser.showFontChooser(panel, (Font) getValue());
            // A cancelled chooser gives null and leaves the value as it was.
            if (chosen != null) {
                setValue(chosen);
            }
        });

        addGlue = false;
        panel.add(label);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(chooseButton);
    }

    @Override
    public void setValue(Object value) {
        // The base value is set first because getAsText reads it.
        super.setValue(value);
        Font font = (Font) value;
        // A null font gives an empty label; the label keeps the font it last drew with.
        label.setText(getAsText());
        if (font != null) {
            // The label keeps its own size so tall fonts do not grow the table row.
            label.setFont(font.deriveFont((float) label.getFont().getSize()));
        }
    }

    /**
     * Text such as "Dialog, Bold, 12".
     */
    @Override
    public String getAsText() {
        Font font = (Font) getValue();
        if (font == null) {
            return "";
        }
        String style;
        if (font.isBold() && font.isItalic()) {
            style = "Bold Italic";
        } else if (font.isBold()) {
            style = "Bold";
        } else if (font.isItalic()) {
            style = "Italic";
        } else {
            style = "Plain";
        }
        // getName is the logical font name, getSize the whole point size: "Dialog, Bold Italic,
        // 14".
        return font.getName() + ", " + style + ", " + font.getSize();
    }

    /**
     * Takes the form {@link Font#decode} reads, e.g. "Dialog-BOLD-12".
     */
    @Override
    public void setAsText(String text) {
        // This is not the form getAsText writes.
        setValue(Font.decode(text));
    }

    @Override
    public String getJavaInitializationString() {
        Font font = (Font) getValue();
        // The style is written as its int constant: plain 0, bold 1, italic 2, bold italic 3.
        return font == null ? "null"
                : "new java.awt.Font(\"" + font.getName() + "\", " + font.getStyle() + ", " + font.getSize() + ")";
    }

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        label.setName(prop + "-label");
        chooseButton.setName(prop + "-button");
    }
}

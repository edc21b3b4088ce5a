// Stand-in for the host platform: a modal font chooser (family, style and size).
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Shows a modal OK/Cancel dialog of family, style and size controls, starting from the given font
 * or 12-point plain Dialog, and builds the chosen font or returns null.
 */
public class FontChooser {

    private static final String[] STYLES = {"Plain", "Bold", "Italic", "Bold Italic"};

    /**
     * Shows the chooser starting at the given font; the chosen font, or null when cancelled.
     */
    public static Font showFontChooser(Component parent, Font initial) {
        Font start = initial != null ? initial : new Font(Font.DIALOG, Font.PLAIN, 12);
        JComboBox<String> family = new JComboBox<>(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        family.setSelectedItem(start.getFamily());
        JComboBox<String> style = new JComboBox<>(STYLES);
        style.setSelectedIndex(start.getStyle() & (Font.BOLD | Font.ITALIC));
        JSpinner size = new JSpinner(new SpinnerNumberModel(start.getSize(), 1, 500, 1));

        JPanel panel = new JPanel(new GridLayout(3, 2, 5, 5));
        panel.add(new JLabel("Font"));
        panel.add(family);
        panel.add(new JLabel("Style"));
        panel.add(style);
        panel.add(new JLabel("Size"));
        panel.add(size);

        int option = JOptionPane.showConfirmDialog(parent, panel, "Choose Font", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            return null;
        }
        return new Font((String) family.getSelectedItem(), style.getSelectedIndex(), (Integer) size.getValue());
    }
}

// Stand-in for JIDE Grids combo boxes: a popup panel that chooses a font: family name, size, bold
// and italic, with a preview; each change makes the previewed font the chosen one.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.text.ParseException;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class FontChooserPanel extends PopupPanel {
    protected ComboBoxModel<String> _fontNameComboBoxModel;
    protected JComboBox<String> _fontNameComboBox;
    protected JSpinner _sizeSpinner;
    protected JCheckBox _boldCheckBox;
    protected JCheckBox _italicCheckBox;
    protected JLabel _previewLabel;
    private boolean updating;

    public FontChooserPanel() {
        super(new BorderLayout(0, 4));
        _fontNameComboBox = new JComboBox<>();
        _sizeSpinner = new JSpinner(new SpinnerNumberModel(12, 1, 400, 1));
        _boldCheckBox = new JCheckBox("Bold");
        _italicCheckBox = new JCheckBox("Italic");
        _previewLabel = new JLabel("AaBbYyZz", JLabel.CENTER);
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        controls.add(_fontNameComboBox);
        controls.add(_sizeSpinner);
        controls.add(_boldCheckBox);
        controls.add(_italicCheckBox);
        add(controls, BorderLayout.NORTH);
        add(_previewLabel, BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            try {
                _sizeSpinner.commitEdit(); // a size typed but not entered yet
            } catch (ParseException ex) {
                // not a size: the last valid one stays
            }
            setSelectedObject(_previewLabel.getFont(), true);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
        installListeners();
    }

    /** The font family names of this machine. */
    protected ComboBoxModel<String> createFontNameComboBoxModel() {
        return new DefaultComboBoxModel<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    }

    /** Fills the name list and makes every control refresh the preview. */
    protected void installListeners() {
        _fontNameComboBoxModel = createFontNameComboBoxModel();
        _fontNameComboBox.setModel(_fontNameComboBoxModel);
        _fontNameComboBox.addActionListener(e -> setPreviewLabelFont());
        _sizeSpinner.addChangeListener(e -> setPreviewLabelFont());
        _boldCheckBox.addItemListener(e -> setPreviewLabelFont());
        _italicCheckBox.addItemListener(e -> setPreviewLabelFont());
        setPreviewLabelFont();
    }

    /** The font the controls describe. */
    protected Font getSelectedFont() {
        Object name = _fontNameComboBox.getSelectedItem();
        int style = (_boldCheckBox.isSelected() ? Font.BOLD : 0) | (_italicCheckBox.isSelected() ? Font.ITALIC : 0);
        return new Font(name == null ? Font.DIALOG : name.toString(), style, ((Number) _sizeSpinner.getValue()).intValue());
    }

    /** Shows the font the controls describe in the preview and makes it the chosen one. */
    protected void setPreviewLabelFont() {
        if (updating) {
            return;
        }
        Font font = getSelectedFont();
        _previewLabel.setFont(font);
        setSelectedObject(font, false);
    }

    @Override
    protected void selectedObjectChanged(Object selected) {
        if (!(selected instanceof Font font) || updating) {
            return;
        }
        updating = true;
        try {
            _fontNameComboBox.setSelectedItem(font.getFamily());
            _sizeSpinner.setValue(font.getSize());
            _boldCheckBox.setSelected(font.isBold());
            _italicCheckBox.setSelected(font.isItalic());
            _previewLabel.setFont(font);
        } finally {
            updating = false;
        }
    }
}

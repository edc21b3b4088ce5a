package com.garvozo.factorypmi.designer.property.propertytable;

import com.jidesoft.combobox.FontChooserPanel;
import com.jidesoft.combobox.FontExComboBox;
import com.jidesoft.combobox.FontListCellRenderer;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.grid.FontCellEditor;

/**
 * Font cell editor whose combo popup uses a chooser panel with its own listener setup.
 */
public class SimpleFontCellEditor extends FontCellEditor {
    protected FontExComboBox createFontComboBox() {
        return new SimpleFontComboBox();
    }



    private class SimpleFontComboBox extends FontExComboBox {
        protected PopupPanel createFontChooserPanel() {
            return new FixedFontChooserPanel();
        }
    }

    /**
     * Installs listeners that refresh the preview label whenever the font name, size, bold or italic
     * selection changes, and refreshes it once right away so the popup shows the current font
     * when it is first displayed.
     */
    private class FixedFontChooserPanel extends FontChooserPanel {
        /**
         * Rebuilds the font name model and renderer, then routes each change of name, size, bold
         * or italic to a preview refresh.
         */
        protected void installListeners() {
            _fontNameComboBoxModel = createFontNameComboBoxModel();
            _fontNameComboBox.setModel(_fontNameComboBoxModel);
            _fontNameComboBox.setRenderer(new FontListCellRenderer(_fontNameComboBox.getRenderer()));
            _fontNameComboBox.addActionListener(e -> setPreviewLabelFont());
            _sizeSpinner.addChangeListener(e -> setPreviewLabelFont());
            _boldCheckBox.addItemListener(e -> setPreviewLabelFont());
            _italicCheckBox.addItemListener(e -> setPreviewLabelFont());
            // Called once directly so the preview matches the current font before the user changes
            // anything.
            setPreviewLabelFont();
        }
    }
}

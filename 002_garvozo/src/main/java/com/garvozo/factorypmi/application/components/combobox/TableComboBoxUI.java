/*
 * Swing combo-box UI delegate whose popup is a TableComboBoxPopup built for the combo box, which
 * must be a PMIComboBox or the cast fails; it keeps that popup and exposes it and the inherited
 * list.
 */
package com.garvozo.factorypmi.application.components.combobox;

import com.garvozo.factorypmi.application.components.PMIComboBox;

import de.javasoft.syntheticaaddons.ui.SyntheticaComboBoxUI;

import javax.swing.JList;
import javax.swing.plaf.basic.ComboPopup;

public class TableComboBoxUI extends SyntheticaComboBoxUI {
    private TableComboBoxPopup popup;

    @Override
    protected ComboPopup createPopup() {
        popup = new TableComboBoxPopup((PMIComboBox)comboBox);
        return popup;
    }

    public JList getList() {
        return listBox;
    }

    public TableComboBoxPopup getPopup(){
        return popup;
    }
}

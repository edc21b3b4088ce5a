/*
 * Adds translation terms for a dropdown's labels. After the base finder's terms, it walks every
 * row of the component's data and adds each String cell of the last column under a one-based key.
 * A component that is not a PMIComboBox, or has no data, gets only the base terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIComboBox;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;

import java.util.List;

import javax.swing.JComponent;

/**
 * Scours components for interesting translation terms.
 */
public class PMIComboBoxTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component,results);

        if(component instanceof PMIComboBox) {
            PMIComboBox comboBox = (PMIComboBox)component;
            Dataset ds = comboBox.getData();

            if(ds != null) {
                // With a two-column dataset this is column 1, the label column. With a single
                // column it is column 0.
                int labelColumn = ds.getColumnCount() - 1; // only really important if doing two column...
                for(int i = 0; i < ds.getRowCount(); i++) {
                    Object labelItem = ds.getValueAt(i, labelColumn);
                    if(labelItem instanceof String) {
                        // Keys follow row position and are one-based: rows 0, 1, 2 give Label.1,
                        // Label.2, Label.3. A row whose label is not a String is skipped without
                        // shifting the keys of later rows.
                        results.add(new TermDescriptor(String.format("Label.%d", i+1), labelItem.toString()));
                    }
                }
            }
        }

    }
}

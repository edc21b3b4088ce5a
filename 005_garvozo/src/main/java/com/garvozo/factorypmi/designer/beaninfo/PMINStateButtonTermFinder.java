/*
 * Collects text terms from a multi-state button. After the generic component property terms, it
 * adds the selected and unselected text of each row in the button's states Dataset, plus a fixed
 * Confirm term.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMINStateButton;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class PMINStateButtonTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);

        // Components that are not buttons get only the base terms. A button with zero state rows
        // adds only Confirm.
        if (component instanceof PMINStateButton) {
            PMINStateButton nsb = (PMINStateButton) component;
            Dataset ds = nsb.getStates();
            for (int i = 0; i < ds.getRowCount(); i++) {
                addAttribute("selectedText", i, ds, results);
                addAttribute("unselectedText", i, ds, results);
            }

            results.add(new TermDescriptor("Confirm", "Confirm"));
        }

    }

    protected void addAttribute(String attr, int row, Dataset ds, List<TermDescriptor> terms) {
        String value = ds.getValueAt(row, attr).toString();
        if (!StringUtils.isBlank(value)) {
            // Keys use 1-based row numbers, so row 0's selectedText becomes selectedText.1. Blank
            // or whitespace-only values are skipped.
            terms.add(new TermDescriptor(String.format("%s.%s", attr, (row + 1)), value));
        }
    }
}

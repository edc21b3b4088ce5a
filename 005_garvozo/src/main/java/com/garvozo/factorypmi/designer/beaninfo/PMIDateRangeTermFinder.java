/*
 * Adds the date range's button and tooltip strings to the searchable terms for a date range
 * component, after whatever the base finder adds. Other component types get only the base terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDateRange;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

public class PMIDateRangeTermFinder extends ComponentPropertyTermFinder {
    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);
        // Five of the descriptors repeat the same string twice. Only the last one pairs a short
        // label with the longer tooltip sentence.
        if (component instanceof PMIDateRange) {
            results.add(new TermDescriptor("Zoom in", "Zoom in"));
            results.add(new TermDescriptor("Zoom out", "Zoom out"));
            results.add(new TermDescriptor("Shift selection right", "Shift selection right"));
            results.add(new TermDescriptor("Shift selection left", "Shift selection left"));
            results.add(new TermDescriptor("Selected date range", "Selected date range"));
            results.add(new TermDescriptor("Range box tooltip", "Drag and stretch this box to change the selected date range"));
        }
    }
}

/*
 * Adds the four compass point labels to the searchable terms found for a compass, after whatever
 * the base finder has already added to the caller's list.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICompass;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

public class PMICompassTermFinder extends ComponentPropertyTermFinder {
    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);
        // Other component types get only the base terms. Each descriptor pairs a word with its
        // one-letter label, such as "North" with "N".
        if (component instanceof PMICompass) {
            results.add(new TermDescriptor("North", "N"));
            results.add(new TermDescriptor("South", "S"));
            results.add(new TermDescriptor("East", "E"));
            results.add(new TermDescriptor("West", "W"));
        }
    }
}

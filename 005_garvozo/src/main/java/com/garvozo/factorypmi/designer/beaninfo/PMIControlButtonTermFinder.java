/*
 * Adds the word "Confirm" to the searchable terms for a one-shot button, after the base finder's
 * own terms. Other components get only the base terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIControlButton;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

public class PMIControlButtonTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);
        if (component instanceof PMIControlButton) {
            results.add(new TermDescriptor("Confirm", "Confirm"));
        }
    }
}

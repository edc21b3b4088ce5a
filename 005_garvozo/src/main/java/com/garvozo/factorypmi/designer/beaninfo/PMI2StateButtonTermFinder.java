/*
 * Adds the fixed term "Confirm" to a two-state button's inherited property terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMI2StateButton;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

public class PMI2StateButtonTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);

        if (component instanceof PMI2StateButton) {
            // Only PMI2StateButton instances get the extra term. Other components get just the
            // inherited terms.
            results.add(new TermDescriptor("Confirm", "Confirm"));
        }
    }
}

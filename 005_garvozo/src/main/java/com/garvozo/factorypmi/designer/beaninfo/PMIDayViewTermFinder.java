/*
 * Adds a "Noon" term with text "NOON" to the inherited term search results, but only when the
 * component is a PMIDayView. Other components get just the inherited terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDayView;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

public class PMIDayViewTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> list) {
        super.getTermsFor(component, list);
        if (component instanceof PMIDayView) {
            list.add(new TermDescriptor("Noon","NOON"));
        }
    }
}

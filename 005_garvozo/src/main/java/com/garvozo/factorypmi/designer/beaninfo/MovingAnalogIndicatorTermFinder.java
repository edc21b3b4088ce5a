/*
 * Adds one fixed term, an invalid-value format message, after the inherited component property
 * terms, for any component passed in.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

public class MovingAnalogIndicatorTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);

        // This appends after the superclass terms with no type check, so it always comes last in
        // results.
        results.add(new TermDescriptor("invalidValue", "Invalid value format"));
    }
}

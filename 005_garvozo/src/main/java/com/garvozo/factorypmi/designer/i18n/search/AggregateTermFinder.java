/*
 * Combines several term finders into one: getTermsFor has each finder, in order of addition,
 * append to the same results list.
 */
package com.garvozo.factorypmi.designer.i18n.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

public class AggregateTermFinder implements ComponentTermFinder {
    List<ComponentTermFinder> finders = new ArrayList<ComponentTermFinder>();

    public AggregateTermFinder() {
    }

    /**
     * A null array is ignored and leaves the list empty; null elements in the array are kept.
     */
    public AggregateTermFinder(ComponentTermFinder... finders) {
        if (finders != null) {
            this.finders.addAll(Arrays.asList(finders));
        }
    }

    protected void addFinder(ComponentTermFinder finder) {
        finders.add(finder);
    }

    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        for (ComponentTermFinder f : finders) {
            f.getTermsFor(component, results);
        }
    }
}

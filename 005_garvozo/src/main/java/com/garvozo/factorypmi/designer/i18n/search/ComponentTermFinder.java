/*
 * Strategy that appends a component's translatable terms to a shared list.
 */
package com.garvozo.factorypmi.designer.i18n.search;

import java.util.List;

import javax.swing.JComponent;

public interface ComponentTermFinder {
    public void getTermsFor(JComponent component, List<TermDescriptor> results);
}

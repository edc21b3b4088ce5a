/*
 * Builds the translatable terms for a component. The inherited property terms come first. Then,
 * only for a PMIDateTimePopupSelector, five popup labels follow, each pairing a fixed key with
 * text from the shared resource bundle.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDateTimePopupSelector;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

import javax.swing.JComponent;

public class PMIDateTimePopupSelectorTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);

        // Any other component type gets only the inherited terms.
        if (component instanceof PMIDateTimePopupSelector) {
            // Each label's text is fetched from BundleUtil on every call, so the descriptor holds
            // whatever the bundle returns at that moment.
            results.add(new TermDescriptor("OK", BundleUtil.get().getString("words.ok")));
            results.add(new TermDescriptor("ForwardOneMonth", BundleUtil.get().getString("DateSelector.ForwardOneMonth")));
            results.add(new TermDescriptor("ForwardOneYear", BundleUtil.get().getString("DateSelector.ForwardOneYear")));
            results.add(new TermDescriptor("BackwardOneMonth", BundleUtil.get().getString("DateSelector.BackwardOneMonth")));
            results.add(new TermDescriptor("BackwardOneYear", BundleUtil.get().getString("DateSelector.BackwardOneYear")));
        }
    }
}

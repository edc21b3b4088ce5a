/*
 * Extends the property-based term search for the calendar selector. The inherited terms are
 * collected into the caller's list first. A PMIDateTimeSelector then also gets an "OK" entry whose
 * text comes from the "words.ok" bundle key, and other components get only the inherited terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDateTimeSelector;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

import javax.swing.JComponent;

public class PMIDateTimeSelectorTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> list) {
        super.getTermsFor(component, list);
        if (component instanceof PMIDateTimeSelector) {
            list.add(new TermDescriptor("OK", BundleUtil.get().getString("words.ok")));
        }
    }
}

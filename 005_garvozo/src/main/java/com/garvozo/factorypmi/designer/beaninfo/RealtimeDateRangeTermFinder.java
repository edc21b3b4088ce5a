/*
 * Supplies translation terms for a realtime date-range control: the bundle string for the Last
 * label, used as both term and text, plus four literal time-unit names.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

import javax.swing.JComponent;

public class RealtimeDateRangeTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        // There is no super call and no component type check, so these five terms are added for
        // whatever component is passed in.
        String str = BundleUtil.get().getStringLenient("fpmi.Components.EasyChart.RealtimePanel.Last");
        results.add(new TermDescriptor(str, str));
        // time unit names
        results.add(new TermDescriptor("Seconds", "Seconds"));
        results.add(new TermDescriptor("Minutes", "Minutes"));
        results.add(new TermDescriptor("Hours", "Hours"));
        results.add(new TermDescriptor("Days", "Days"));

    }
}

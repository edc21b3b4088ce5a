/*
 * Adds radar-chart terms to the translation terms the parent term finder gathers for a component.
 * getTermsFor lets the parent add its property terms first. Only when the component is a
 * RadarChart2 does it append four more, each pairing a fixed English word with the resource bundle
 * string for its key.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.RadarChart2;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

import javax.swing.JComponent;

public class RadarChart2TermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        // The parent's terms go onto the same list before the chart's own, so they come first.
        super.getTermsFor(component, results);

        if (component instanceof RadarChart2) {
            results.add(new TermDescriptor(
                "Spoke", BundleUtil.get().getStringLenient("fpmi.Components.RadarChart2.Spoke")
            ));
            results.add(new TermDescriptor(
                "Actual", BundleUtil.get().getStringLenient("fpmi.Components.RadarChart2.Actual")
            ));
            results.add(new TermDescriptor(
                "Desired", BundleUtil.get().getStringLenient("fpmi.Components.RadarChart2.Desired")
            ));
            results.add(new TermDescriptor(
                "Variable", BundleUtil.get().getStringLenient("fpmi.Components.RadarChart2.VariableName")
            ));
        }
    }
}

/*
 * Adds a fixed "Noon" term, keyed "NOON", to the terms the inherited property search collects, but
 * only for week view components.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIWeekView;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

public class PMIWeekViewTermFinder extends ComponentPropertyTermFinder {

	@Override
	public void getTermsFor(JComponent component, List<TermDescriptor> descriptors) {
		super.getTermsFor(component, descriptors);

		// Any other component type fails this test and gets only the base terms.
		if (component instanceof PMIWeekView) {
			descriptors.add(new TermDescriptor("Noon", "NOON"));
		}
	}
}

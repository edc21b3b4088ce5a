/*
 * Collects translatable text from a linear scale: the inherited property terms, plus each
 * non-blank "Label" string in the scale's indicators dataset. Each label's key is built from its
 * 1-based row number.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.LinearScale;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class LinearScaleTermFinder extends ComponentPropertyTermFinder {
	
	@Override
	public void getTermsFor(JComponent component, List<TermDescriptor> results) {
		// Inherited terms are added before the indicator labels, so they come first in results.
		super.getTermsFor(component, results);
		
		if (component instanceof LinearScale) {
			final LinearScale linearScale = (LinearScale)component;
			final Dataset ds = linearScale.getIndicators();
			
			if (ds != null) {
				// A null dataset adds nothing. Rows whose label is not a String or is blank are
				// skipped, but they still use up a row number, so keys can have gaps. For example,
				// labels in rows 0 and 2 give "Label.1" and "Label.3".
				for (int i = 0; i < ds.getRowCount(); i++) {
					try {
						final Object labelName = ds.getValueAt(i, "Label");
						if (labelName instanceof String) {
							final String label = (String)labelName;
							if (!StringUtils.isBlank(label)) {
								results.add(new TermDescriptor(String.format("Label.%d", i + 1), label));
							}
						}
					} catch (ArrayIndexOutOfBoundsException ex) {
						// The catch sits inside the loop, so the message is logged once for each
						// failing row and the next row is still tried.
						final LoggerEx log = LogUtil.getLogger(getClass().getSimpleName());
						log.info("No column named \"Label\" found in Linear Scale indicators dataset.");
					}
				}
			}
		}
		
	}
}

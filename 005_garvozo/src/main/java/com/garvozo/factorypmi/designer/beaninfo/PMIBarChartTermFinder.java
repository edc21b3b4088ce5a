/*
 * Adds the bar chart's data labels to the translatable terms found for a component. After the base
 * class adds its own terms, this appends each non-blank column header from index 1 on and each
 * non-blank first-column value, keyed by position.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIBarChart;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class PMIBarChartTermFinder extends ComponentPropertyTermFinder {

	public PMIBarChartTermFinder() {
	}

	@Override
	public void getTermsFor(JComponent component, List<TermDescriptor> results) {
		super.getTermsFor(component, results);
		
		if (component instanceof PMIBarChart) {
			PMIBarChart barChart = (PMIBarChart) component;
			Dataset ds = barChart.getData();
			if (ds != null) {
				// Starts at 1 because column 0 holds the row labels read below; a header North at
				// index 2 becomes term Column.2.
				for (int i = 1; i < ds.getColumnCount(); i++) {
					String colName = ds.getColumnName(i);
					if (!StringUtils.isBlank(colName)) {
						results.add(new TermDescriptor(String.format("Column.%d", i), colName));
					}
				}
				
				// The guard keeps getValueAt(i, 0) from running on a dataset that has rows but no
				// columns.
				if (ds.getColumnCount() > 0) {
					for (int i = 0; i < ds.getRowCount(); i++) {
						Object value = ds.getValueAt(i, 0);
						String label = value != null ? value.toString() : null;
						if (!StringUtils.isBlank(label)) {
							// Row keys are one-based, so row 0 labeled Jan yields Row.1. A blank
							// row is skipped, but its number is still used up.
							results.add(new TermDescriptor(String.format("Row.%d", i + 1), label));
						}
					}
				}
			}
		}
	}
}

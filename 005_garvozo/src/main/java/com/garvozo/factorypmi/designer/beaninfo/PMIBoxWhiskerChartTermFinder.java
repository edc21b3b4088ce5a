/*
 * Collects translatable terms for a box and whisker chart on top of the base class's terms. It
 * adds column headers from index 1 on and each distinct string category in the first column,
 * numbered by first appearance. Whenever the component is a PMIBoxWhiskerChart, it also adds a
 * fixed set of statistic labels and chart menu captions. The menu captions come from the resource
 * bundle by key, while the statistic labels use their own names as text.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIBoxWhiskerChart;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class PMIBoxWhiskerChartTermFinder extends ComponentPropertyTermFinder {

	public PMIBoxWhiskerChartTermFinder() {
	}

	@Override
	public void getTermsFor(JComponent component, List<TermDescriptor> results) {
		super.getTermsFor(component, results);

		if (component instanceof PMIBoxWhiskerChart) {
			PMIBoxWhiskerChart whiskerChart = (PMIBoxWhiskerChart) component;
			Dataset ds = whiskerChart.getData();

			if (ds != null) {
				// Column 0 holds the categories, so headers start at index 1 and keep their column
				// index in the key.
				for (int i = 1; i < ds.getColumnCount(); i++) {
					String colName = ds.getColumnName(i);
					if (!StringUtils.isBlank(colName)) {
						results.add(new TermDescriptor(String.format("Column.%d", i), colName));
					}
				}

				// The set removes repeated categories, and counter numbers only the new ones:
				// first-column values A, B, A, C give Category.1 A, Category.2 B and Category.3 C.
				// Non-string values, nulls included, are skipped and take no number.
				Set<String> categories = new HashSet<String>();
				int counter = 1;
				if (ds.getColumnCount() > 0) {
					for (int i = 0; i < ds.getRowCount(); i++) {
						Object category = ds.getValueAt(i, 0);
						if (category instanceof String) {
							boolean newCategory = categories.add(category.toString());
							if (newCategory) {
								results.add(new TermDescriptor(String.format("Category.%d", counter),
										category.toString()));
								counter += 1;
							}
						}
					}
				}
			}

			// These statistic terms and the menu terms below are added outside the null check, so
			// they are reported even when the chart has no data.
			results.add(new TermDescriptor("Median", "Median"));
			results.add(new TermDescriptor("Min", "Min"));
			results.add(new TermDescriptor("Max", "Max"));
			results.add(new TermDescriptor("Q1", "Q1"));
			results.add(new TermDescriptor("Q3", "Q3"));

			// Menu items.
			results.add(new TermDescriptor("Save As", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.SaveAs")));
			results.add(new TermDescriptor("Print", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Print")));
			results.add(new TermDescriptor("Zoom In", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.ZoomIn")));
			results.add(new TermDescriptor("Zoom Out", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.ZoomOut")));
			results.add(
					new TermDescriptor("Auto Range", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.AutoRange")));
			results.add(
					new TermDescriptor("All axes", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.All")));
			results.add(new TermDescriptor("Domain axis", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.Domain")));
			results.add(new TermDescriptor("Range axis", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.Range")));
		}
	}
}

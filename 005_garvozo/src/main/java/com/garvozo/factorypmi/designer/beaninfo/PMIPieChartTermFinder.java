/*
 * Adds pie-chart terms to the searchable and replaceable terms collected by the parent finder.
 * Wedge labels are taken from the chart's dataset, in one of two ways depending on the extract
 * order. Fixed chart menu labels are also added, with their text read from the resource bundle. A
 * component that is not a PMIPieChart gets only the parent's terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIPieChart;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds terms searchable or replaceable in a designer.
 */
public class PMIPieChartTermFinder extends ComponentPropertyTermFinder {

	public PMIPieChartTermFinder() {
	}

	@Override
	public void getTermsFor(JComponent component, List<TermDescriptor> results) {
		// The parent's terms are added first, so the pie-chart terms follow them in the list.
		super.getTermsFor(component, results);
		
		if (component instanceof PMIPieChart) {
			PMIPieChart pieChart = (PMIPieChart) component;
			Dataset ds = pieChart.getData();
			// Extract order 0 reads labels from column 0 of each row. Any other value reads the
			// column names.
			int extractOrder = pieChart.getExtractOrder();
			
			// data
			if( extractOrder == 0 ) {
				// treat as pie
				for( int i=0; i<ds.getRowCount(); i++ ) {
                    // Only String cells become terms, and blank ones are skipped. The numbering
                    // still follows the row index: for rows "Pump", blank, "Valve", the terms are
                    // Label.1 Pump and Label.3 Valve.
                    Object value = ds.getValueAt(i, 0);
                    if (value instanceof String) {
                        String label = (String) value;
                        if( !StringUtils.isBlank( label ) )
                            results.add( new TermDescriptor(String.format("Label.%d",i+1),label) );
                    }
				}
			}
			else {
				// treat as data series
				for( int i=0; i<ds.getColumnCount(); i++ ) {
					// Each column name becomes a term numbered from 1. For columns "Flow" and
					// "Level", the terms are Label.1 Flow and Label.2 Level, and blank names are
					// skipped.
					String label = ds.getColumnName(i);
					if( !StringUtils.isBlank( label ) )
						results.add( new TermDescriptor(String.format("Label.%d",i+1),label) );
				}
			}
			
			// menu labels
	        results.add(new TermDescriptor("Save As", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.SaveAs")));
	        // The menu entries are added for every pie chart, whatever its data. Each one pairs a
	        // fixed term name with the text looked up under a bundle key.
	        results.add(new TermDescriptor("Print", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Print")));
	        results.add(new TermDescriptor("Zoom In", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.ZoomIn")));
	        results.add(new TermDescriptor("Zoom Out", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.ZoomOut")));
	        results.add(new TermDescriptor("Auto Range", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.AutoRange")));
	        results.add(new TermDescriptor("All axes", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.All")));
	        results.add(new TermDescriptor("Domain axis", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.Domain")));
	        results.add(new TermDescriptor("Range axis", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.Range")));
		}
	}

}

/*
 * Collects translatable terms for a table. After the inherited property terms, each column name of
 * the table's data becomes a term whose key and text are both that name.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;

import java.util.List;

import javax.swing.JComponent;

public class PMITableTermFinder extends ComponentPropertyTermFinder {

	@Override
	public void getTermsFor(JComponent component, List<TermDescriptor> results) {
		super.getTermsFor(component, results);
		if (component instanceof PMITable) {
			PMITable table = (PMITable)component;
			Dataset ds = table.getData();
			List<String> columnNames = ds.getColumnNames();
			// Names are added as they are, in column order, with no blank check and no removal of
			// repeats.
			for (String columnName : columnNames) {
				results.add(new TermDescriptor(columnName, columnName));
			}

		}
	}
}

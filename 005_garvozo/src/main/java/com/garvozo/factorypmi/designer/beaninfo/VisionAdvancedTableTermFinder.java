/*
 * Collects translatable terms for advanced table components in the designer's term search. After
 * the inherited property terms, it adds for a VisionAdvancedTable one term per data column, then
 * one per non-blank header label from the column attributes, sorted by column name, then five
 * fixed header popup menu terms whose values come from the resource bundle. Terms are appended to
 * the caller's list in that order.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.VisionAdvancedTable;
import com.garvozo.factorypmi.application.components.table.AdvancedTableColumnAttributes;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds translatable terms for a table: the inherited property terms, each column name of its data,
 * the column header labels set in its column attributes, then the header popup menu entries.
 */
public class VisionAdvancedTableTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        // Runs for every component, also one that is not a VisionAdvancedTable.
        super.getTermsFor(component, results);
        if (component instanceof VisionAdvancedTable) {
            VisionAdvancedTable table = (VisionAdvancedTable) component;
            Dataset ds = table.getData();
            // A table without data skips straight to the header labels.
            if (ds != null) {
                for (String columnName : ds.getColumnNames()) {
                    // Columns keep the dataset's order, and each column name serves as both id and
                    // text.
                    results.add(new TermDescriptor(columnName, columnName));
                }
            }

            // A table with no attribute map adds no label terms.
            Map<String, AdvancedTableColumnAttributes> attributes = table.getColumnAttributes();
            if (attributes != null) {
                // Keyed by the column, in column name order, e.g. "Label.t_stamp".
                for (Map.Entry<String, AdvancedTableColumnAttributes> entry : new TreeMap<>(attributes).entrySet()) {
                    // A null attributes entry or a blank label gives no term, e.g. a label of "  "
                    // is skipped.
                    String label = entry.getValue() == null ? null : entry.getValue().getLabel();
                    if (StringUtils.isNotBlank(label)) {
                        // The "Label." prefix keeps a label's id apart from a column-name term
                        // that uses the same text.
                        results.add(new TermDescriptor("Label." + entry.getKey(), label));
                    }
                }
            }

            // Each menu term's id is fixed English text and its value is the bundle string under
            // the PowerTable header popup keys.
            results.add(new TermDescriptor("Auto Resize Column", BundleUtil.get().getStringLenient("fpmi.Components.PowerTable.headerPopupMenu.autoResizeColumn")));
            results.add(new TermDescriptor("Hide Column", BundleUtil.get().getStringLenient("fpmi.Components.PowerTable.headerPopupMenu.hideColumn")));
            results.add(new TermDescriptor("More", BundleUtil.get().getStringLenient("fpmi.Components.PowerTable.headerPopupMenu.more")));
            results.add(new TermDescriptor("Reset To Default", BundleUtil.get().getStringLenient("fpmi.Components.PowerTable.headerPopupMenu.resetToDefault")));
            results.add(new TermDescriptor("Auto Resize All", BundleUtil.get().getStringLenient("fpmi.Components.PowerTable.headerPopupMenu.autoResizeAll")));
        }
    }
}

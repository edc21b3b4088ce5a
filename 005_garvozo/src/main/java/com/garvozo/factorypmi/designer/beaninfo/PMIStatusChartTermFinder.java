/*
 * Collects translatable terms for a status chart component. It first takes the terms the base
 * finder gathers from properties, then adds one term per chart label, then fixed terms for the
 * chart menu entries. When the data format is 1, labels are the distinct non-blank string values
 * of the dataset's second column, numbered in first-seen row order. Otherwise labels are the
 * column names from index 1 onward, keyed by column index. Each menu term pairs an English key
 * with the text looked up leniently from the resource bundle.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.statuschart.PMIStatusChart;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class PMIStatusChartTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);
        if (component instanceof PMIStatusChart) {
            PMIStatusChart statusChart = (PMIStatusChart) component;
            Dataset ds = statusChart.getData();
            // Counts only labels actually added, so keys stay consecutive when rows repeat or are
            // skipped; second-column values "Run", "Idle", "Run", "" give Label.1=Run and
            // Label.2=Idle.
            int counter = 1;
            //labels are the distinct values in the second column
            if (statusChart.getDataFormat() == 1) {
                Set<String> labelSet = new HashSet<>();
                for (int i = 0; i < ds.getRowCount(); i++) {
                    Object label = ds.getValueAt(i, 1);
                    // Values that are not Strings, null included, add no term and leave the
                    // counter alone.
                    if (label instanceof String) {
                        String labelName = label.toString();
                        if (StringUtils.isNotBlank(labelName)) {
                            // Set.add returns false for a label already seen, so a repeated value
                            // adds no term and does not advance the counter.
                            if (labelSet.add(labelName)) {
                                results.add(new TermDescriptor(String.format("Label.%d", counter), labelName));
                                counter++;
                            }
                        }
                    }

                }
                //otherwise, just use column names
            } else {
                // Starting at 1 leaves out the first column; the key uses the column index rather
                // than a running count, so column names "t", "A", "", "B" give Label.1 and Label.3
                // with a gap at 2.
                for (int i = 1; i < ds.getColumnCount(); i++) {
                    String label = ds.getColumnName(i);
                    if (!StringUtils.isBlank(label)) {
                        results.add(new TermDescriptor(String.format("Label.%d", i), label));
                    }
                }

            }
            // The menu terms are added in either data format, once per call, after all label
            // terms.
            results.add(new TermDescriptor("Save As", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.SaveAs")));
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

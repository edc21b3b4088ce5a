/*
 * Collects translatable terms for chart components in the designer's term search. getTermsFor
 * first adds what the inherited property finder reports, and for a PMIChart then appends the axis
 * labels through addAxisLabels and eight fixed popup menu terms whose values come from the
 * resource bundle. All terms are appended to the caller's list in that order.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIChart;
import com.garvozo.factorypmi.application.components.chart.AxisConfig;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds translatable terms for a chart: the inherited property terms, the labels of its X and Y
 * axes (which the chart translates), then the fixed chart popup menu entries.
 */
public class PMIChartTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        // Runs for every component, also one that is not a PMIChart.
        super.getTermsFor(component, results);
        if (component instanceof PMIChart) {
            PMIChart chart = (PMIChart) component;
            // Keyed by the axis name, in name order, e.g. "X Axis.Default X Axis".
            addAxisLabels(results, "X Axis.%s", chart.getXAxes());
            // Y axes follow all X axes; the different id prefixes keep an X and a Y axis of the
            // same name apart.
            addAxisLabels(results, "Y Axis.%s", chart.getYAxes());

            // Each menu term's id is fixed English text and its value is the bundle string for the
            // given key.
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

    private void addAxisLabels(List<TermDescriptor> results, String idFormat, Map<String, AxisConfig> axes) {
        // A chart with no axis map of one kind adds nothing for it.
        if (axes == null) {
            return;
        }
        // Copying into a TreeMap sorts by axis name, so the term order does not depend on the
        // order of the chart's map.
        for (Map.Entry<String, AxisConfig> axis : new TreeMap<>(axes).entrySet()) {
            // A null config or a blank label (empty or whitespace only) gives no term, e.g. a
            // label of "  " is skipped.
            String label = axis.getValue() == null ? null : axis.getValue().getLabel();
            if (StringUtils.isNotBlank(label)) {
                // E.g. axis "Temp" with format "Y Axis.%s" gives the id "Y Axis.Temp".
                results.add(new TermDescriptor(String.format(idFormat, axis.getKey()), label));
            }
        }
    }
}

/*
 * Gathers the user-visible strings of an easy chart component as translatable terms, each paired
 * with an id built from its kind and position. The inherited property terms come first, then axis
 * labels read from the axes dataset. Next come pen names from the tag, plain and calculated pen
 * datasets under one shared running number, and then the distinct group names those pens carry.
 * Last are fixed tooltip and menu strings looked up from the resource bundle, with the terms of
 * the two nested date range components re-added under their own prefixes.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class PMIEasyChartTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent container, List<TermDescriptor> results) {
        // Runs first so the generic property terms come before the chart-specific ones in results;
        // everything after this only applies when the container is an easy chart.
        super.getTermsFor(container, results);

        if(container instanceof PMIEasyChart) {
            PMIEasyChart easyChart = (PMIEasyChart) container;
            // The axes dataset is null-checked, so a chart with no axes dataset simply yields no
            // Axis terms.
            Dataset axes = easyChart.getAxes();

            if(axes != null) {
                for(int i = 0; i < axes.getRowCount(); i++) {
                    try {
                        // Rows whose Label cell is not a String add nothing but still use up their
                        // index, so with labels only in rows 0 and 2 the ids are Axis.1 and
                        // Axis.3.
                        Object axisName = axes.getValueAt(i, "Label");
                        if(axisName instanceof String) {
                            results.add(new TermDescriptor(String.format("Axis.%d", i + 1), axisName.toString()));
                        }
                    } catch(ArrayIndexOutOfBoundsException e) {
                        // An ArrayIndexOutOfBoundsException from the Label lookup is logged at
                        // info level and the loop goes on to the next row, so a dataset without
                        // that column logs once per row and adds no axis terms.
                        LoggerEx log = LogUtil.getLogger(getClass().getSimpleName());
                        log.info("No column named \"Label\" found in Easy Chart dataset.");
                    }
                }
            }

            // Holds distinct, non-blank group names in first-seen order across all three pen
            // datasets; the order decides the Group ids assigned further down.
            List<String> groupNames = new ArrayList<>();
            Dataset pens = easyChart.getPens();
            Dataset calcPens = easyChart.getCalcPens();
            Dataset tagPens = easyChart.getTagPens();
            // penCounter is shared by all three pen loops and only advances when a name is a
            // String, so ids run without gaps across datasets: two named tag pens followed by one
            // named plain pen give Pen.1, Pen.2 and Pen.3.
            int penCounter = 1;
            int groupCounter = 1;

            //Collect and add all tag pen names as relevant terms
            for(int i = 0; i < tagPens.getRowCount(); i++) {
                Object penName = tagPens.getValueAt(i, "Name");
                // GROUP_NAME is read for every row even when the pen name is not a String, so a
                // pen without a name can still contribute a group.
                Object groupName = tagPens.getValueAt(i, "GROUP_NAME");

                if(penName instanceof String) {
                    results.add(new TermDescriptor(String.format("Pen.%d", penCounter), penName.toString()));
                    penCounter++;
                }

                //Keep track of all of the different group names
                if(groupName instanceof String && StringUtils.isNotBlank(groupName.toString()) && !groupNames.contains(groupName.toString())) {
                    // Blank strings and repeats are skipped, so a group already seen among the tag
                    // pens is not added again when it shows up in the plain or calculated pens.
                    groupNames.add(groupName.toString());
                }
            }

            //Collect and add all non tag pen names as relevant terms
            for(int i = 0; i < pens.getRowCount(); i++) {
                // Same per-row handling as the tag pens; numbering continues from wherever the tag
                // pens left penCounter.
                Object penName = pens.getValueAt(i, "Name");
                Object groupName = pens.getValueAt(i, "GROUP_NAME");

                if(penName instanceof String) {
                    results.add(new TermDescriptor(String.format("Pen.%d", penCounter), penName.toString()));
                    penCounter++;
                }

                //Keep track of all of the different group names
                if(groupName instanceof String && StringUtils.isNotBlank(groupName.toString()) && !groupNames.contains(groupName.toString())) {
                    groupNames.add(groupName.toString());
                }
            }

            //Collect and add all calc pen names as relevant terms
            for(int i = 0; i < calcPens.getRowCount(); i++) {
                // Calculated pens are numbered last, after every tag pen and plain pen that had a
                // String name.
                Object penName = calcPens.getValueAt(i, "Name");
                Object groupName = calcPens.getValueAt(i, "GROUP_NAME");

                if(penName instanceof String) {
                    results.add(new TermDescriptor(String.format("Pen.%d", penCounter), penName.toString()));
                    penCounter++;
                }

                //Keep track of all of the different group names
                if(groupName instanceof String && StringUtils.isNotBlank(groupName.toString()) && !groupNames.contains(groupName.toString())) {
                    groupNames.add(groupName.toString());
                }
            }

            //Collect and add all group names as relevant terms
            for(int i = 0; i < groupNames.size(); i++) {
                // Group ids are 1-based positions in first-seen order, so groups A, B, A across
                // the pens yield Group.1 = A and Group.2 = B.
                results.add(new TermDescriptor(String.format("Group.%d", i + 1), groupNames.get(i)));
            }

            //The "Maximize" tooltip.
            results.add(new TermDescriptor("Maximize", BundleUtil.get().getStringLenient("fpmi.Components.EasyChart.Buttons.Maximize.Tooltip")));
            //The "Restore" tooltip.
            results.add(new TermDescriptor("Restore", BundleUtil.get().getStringLenient("fpmi.Components.EasyChart.Buttons.Restore.Tooltip")));
            //The "Print" tooltip.
            results.add(new TermDescriptor("Print", BundleUtil.get().getStringLenient("fpmi.Components.EasyChart.Buttons.Print.Tooltip")));
            //The "Save" tooltip.
            results.add(new TermDescriptor("Save", BundleUtil.get().getStringLenient("fpmi.Components.EasyChart.Buttons.Save.Tooltip")));
            // Here as in the lines above, the term id is a fixed English word while the value is
            // whatever the bundle returns for the key.
            results.add(new TermDescriptor("Apply", BundleUtil.get().getStringLenient("words.apply")));
            results.add(new TermDescriptor("Loading", BundleUtil.get().getStringLenient("words.loading")));

            // A fresh date range finder collects the terms of the chart's date range component
            // into a separate list. Each term is then re-added with its id prefixed, so an inner
            // id X becomes DateRange.X and stays apart from this chart's own ids.
            PMIDateRangeTermFinder dateRangeTermFinder = new PMIDateRangeTermFinder();
            List<TermDescriptor> dateRangeResults = new LinkedList<>();
            dateRangeTermFinder.getTermsFor(easyChart.getDateRange(), dateRangeResults);
            String dateRangeDescriptorFormat = "DateRange.%s";

            for(TermDescriptor dateRangeResult : dateRangeResults) {
                results.add(new TermDescriptor(String.format(dateRangeDescriptorFormat, dateRangeResult.getTermId()), dateRangeResult.getValue()));
            }

            // The realtime date range is handled the same way under the RealtimeDateRange prefix,
            // and its terms follow the historical date range terms in results.
            RealtimeDateRangeTermFinder realtimeDateRangeTermFinder = new RealtimeDateRangeTermFinder();
            List<TermDescriptor> rtResults = new LinkedList<>();
            realtimeDateRangeTermFinder.getTermsFor(easyChart.getRtDateRange(), rtResults);
            String rtDescriptorFormat = "RealtimeDateRange.%s";

            for(TermDescriptor rtResult : rtResults) {
                results.add(new TermDescriptor(String.format(rtDescriptorFormat, rtResult.getTermId()), rtResult.getValue()));
            }

            //The "Mode" menu.
            results.add(new TermDescriptor("Mode", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Mode")));
            //The "Zoom Mode" menu item.
            results.add(new TermDescriptor("Zoom", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Mode.Zoom")));
            //The "Pan Mode" menu item.
            results.add(new TermDescriptor("Pan", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Mode.Pan")));
            //The "Mark Mode" menu item.
            results.add(new TermDescriptor("Mark", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Mode.Mark")));
            //The "XTrace Mode" menu item.
            results.add(new TermDescriptor("XTrace", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Mode.XTrace")));
            //The "Reset Axes" menu item.
            results.add(new TermDescriptor("Reset Axes", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.ResetAxes")));
            //The "Background Color" menu item.
            results.add(new TermDescriptor("Background Color", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.BackgroundColor")));
            //The "White" option.
            results.add(new TermDescriptor("White", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Colors.White")));
            //The "Black" option.
            results.add(new TermDescriptor("Black", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Colors.Black")));
            //The "Chart" menu.
            results.add(new TermDescriptor("Chart", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Chart")));
            //The "Save As" menu option.
            results.add(new TermDescriptor("Save As", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.SaveAs")));
            //The "Print" menu option.
            results.add(new TermDescriptor("Print", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Print")));
            //The "Zoom In" menu option.
            results.add(new TermDescriptor("Zoom In", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.ZoomIn")));
            //The "Zoom Out" menu option.
            results.add(new TermDescriptor("Zoom Out", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.ZoomOut")));
            //The "Auto Range" menu option.
            results.add(new TermDescriptor("Auto Range", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.AutoRange")));
            //The "All Axes" menu option.
            results.add(new TermDescriptor("All axes", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.All")));
            //The "Domain Axis" menu option.
            results.add(new TermDescriptor("Domain axis", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.Domain")));
            //The "Range Axis" menu option.
            results.add(new TermDescriptor("Range axis", BundleUtil.get().getStringLenient("fpmi.Components.Chart.Menu.Axes.Range")));
        }
    }
}

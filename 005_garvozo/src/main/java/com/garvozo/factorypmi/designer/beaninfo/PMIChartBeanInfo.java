/*
 * Describes the chart component to the designer. It covers the bean descriptor's name, description
 * and two scriptable extension functions, the editable properties, the icons, and what happens
 * when tags are dropped on a chart. The constructor hands the chart customizer to CommonBeanInfo
 * and also names it as the double-click customizer. initDesc and initProperties override
 * CommonBeanInfo hooks to fill the descriptor and property list. The tag drop handler asks for
 * averaged, wide-format history over a 15 minute range with a return size of 1500. It then picks
 * an existing "Data" property or creates a new Dataset dynamic property to bind that history to.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.components.PMIChart;
import com.garvozo.factorypmi.designer.beaninfo.tags.HistoryDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.ChartCustomizer;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

public class PMIChartBeanInfo extends CommonBeanInfo {

    public PMIChartBeanInfo() {
        super(PMIChart.class, ChartCustomizer.VALUE_DESCRIPTOR);
        // The stored value is the customizer's value name, so double-clicking opens the same
        // customizer that was passed to the superclass.
        getBeanDescriptor().setValue("dbl-click-customizer", ChartCustomizer.VALUE_DESCRIPTOR.getValueName());
    }

    protected void initDesc() {
        VisionBeanDescriptor bean = getBeanDescriptor();

        bean.setName("Chart");
        bean.setDisplayName("Chart");
        bean.setShortDescription("A versatile charting component capable of xy plots, bar charts, and much more.");
        // This stores the term finder's Class object, not an instance.
        bean.setValue("term-finder-class", PMIChartTermFinder.class);

        // Both descriptors are collected here and stored together under
        // "vision-extension-functions" once the list is complete.
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<>();

        // Takes a single chart argument and returns Void, so scripts can only change the chart in
        // place.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("configureChart")
                .returns(Void.class)
                .description(
                        "Provides an opportunity to perform further chart configuration via scripting. Doesn't return anything.")
                .arg("chart",
                        "A JFreeChart object. Refer to the JFreeChart documentation for API details.")
                .defaultImpl("# Put your code here")
                .build());

        // Returns a String and receives the chart, pen name and y-value at the x-trace location.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("getXTraceLabel")
                .returns(String.class)
                .description(
                        "Provides an opportunity to configure the x-trace label. Return a string to override the default label.")
                .arg("chart", "A JFreeChart object. Refer to the JFreeChart documentation for API details.")
                .arg("penName", "The name of the pen the x-trace label applies to.")
                .arg("yValue", "The y-value of the pen at the x-trace location.")
                .defaultImpl("# Put your code here")
                .build());
        bean.setValue("vision-extension-functions",extensionFunctionList);
    }

    protected void initProperties() throws IntrospectionException {
        // The superclass runs first so the inherited properties exist before "opaque" is removed
        // and the chart's own properties are added.
        super.initProperties();

        removeProp("opaque");
        addCursorCode();
        addProp("plotBackground", "Plot Background", "The background color for all plots, unless they override it",
                "Appearance");
        addProp("title", "Chart Title", "An optional title that will appear at the top of the chart.",
                "Appearance");
        // Values and labels pair by index, so the stored value 2 shows as "XY Plot" and 0 as
        // "Category Chart".
        addEnumProp("chartType", "Chart Type",
                "Choose the type for this chart: XY (Numeric X-axis) or Category (String X-axis)", "Behavior",
                new int[]{2, 0}, new String[]{"XY Plot", "Category Chart"});
        addEnumProp("extractOrder", "Extract Order", "Extract order for how category datasets should be interpreted.",
                "Behavior", new int[]{0, 1},
                new String[]{"By Col", "By Row"});
        addEnumProp("orientation", "Chart Orientation", "The orientation of the domain axis of the chart.",
                "Appearance", new int[]{0, 1},
                new String[]{"Horizontal", "Vertical"});
        addEnumProp("subplotMode", "Subplot Mode", "The axis that subplots share if more than 1 subplot.",
                "Behavior", new int[]{0, 1},
                new String[]{"Shared Domain", "Shared Range"});
        addProp("legend", "Show Legend?",
                "If true, a legend will be shown for the series displayed in the chart.",
                "Appearance");
        addProp("tooltips", "Show Tooltips?",
                "If true, tooltips showing point values will be displayed.",
                "Behavior");
        addProp("showPopup", "Show Popup?",
                "If true, a popup menu will be shown on right-click that allows the user to change mode, print, save, etc.",
                "Behavior");
        addProp("selectionEnabled", "Selection Enabled?",
                "If true, the user will be able to select datapoints on the chart. The selected datapoint will be " +
                        "highlighted, and the \"selectedData\" property will reflect it.",
                "Behavior");
        // Both selection properties are registered with the same extra flag 9 as the transient
        // propertiesLoading property below.
        addProp("selectedData", "Selected Datapoint",
                "The currently selected datapoint",
                "Data",
                9);
        addProp("selectedXValue", "Selected X Value",
                "The selected domain axis value for X-Trace and Mark modes.",
                "Data",
                9);
        addProp("selectionHighlightColor", "Selection Highlight Color",
                "The color of the selection highlight",
                "Appearance");
        addProp("selectionHighlightWidth", "Selection Highlight Width",
                "The line width of the selection highlight",
                "Appearance");

        //Designer property to track when we're loading properties
        addTransientProp("propertiesLoading",
                         "Properties Loading",
                         "The number of properties currently being loaded",
                         9);
        // These four structural properties get empty descriptions and flag 8, the same treatment
        // dynamicProps gets in the other bean infos.
        addProp("plotProperties", "Plot Properties", "", 8);
        addProp("xAxes", "X Axes", "", 8);
        addProp("yAxes", "Y Axes", "", 8);
        addProp("dynamicProps", "dynamic Props", "", 8);

        addDataQuality();
    }

    @Override
    protected TagDropHandler createTagDropHandler() {
        // An anonymous subclass fixes every history query setting, so a drop never asks the user
        // for aggregation, format, polling or range.
        return new HistoryDropHandler(this) {
            @Override
            protected AggregationMode getAggregationMode() {
                return AggregationMode.Average;
            }

            @Override
            protected ReturnFormat getReturnFormat() {
                return ReturnFormat.Wide;
            }

            @Override
            protected String getDatasetPropertyName(JComponent bean) {
                // The cast assumes the handler is only used on PMIChart beans.
                PMIChart chart = (PMIChart) bean;

                InteractionController controller = findController(bean);

                // "Data" is reused only if it is the chart's sole dynamic property and the
                // controller holds no property adapter for it. An unbound lone "Data" gets the tag
                // history, and nothing new is created. A bound "Data" falls through to the
                // new-property path.
                if (chart.getDynamicProps().size() == 1 &&
                        chart.getDynamicProps().containsKey("Data") &&
                        controller.getPropertyAdapter(chart, "Data") == null) {
                    return "Data";
                }

                String name = "TagData";
                int x = 2;

                // Finds the first free name. If "TagData" and "TagData2" exist, the loop tries
                // "TagData", moves to "TagData2" with x=3, then to "TagData3" with x=4, and stops
                // there.
                while (chart.getDynamicProps().containsKey(name)) {
                    name = "TagData" + x;
                    x++;
                }

                // The starting value is an empty dataset with a Date "t_stamp" column and an
                // Integer "value" column. new Object[2][0] gives two columns with zero rows each.
                Dataset init = new BasicDataset(new String[]{"t_stamp", "value"},
                        new Class[]{Date.class, Integer.class}, new Object[2][0]);

                DynamicPropertyDescriptor dpd = new DynamicPropertyDescriptor(name, "Created by tag drag and drop", Dataset.class, init);
                chart.getDynamicProps().put(name, dpd);
                // The same map is passed back through the setter, so the new property goes through
                // setDynamicProps and not only through the in-place put.
                chart.setDynamicProps(chart.getDynamicProps());

                return name;
            }

            @Override
            protected FeatureDescriptor findProperty(JComponent bean, String name) {
                // Falls back to the chart's dynamic properties, so a name such as "TagData3"
                // created above can still be resolved. It returns null when neither source knows
                // the name.
                FeatureDescriptor fd = super.findProperty(bean, name);
                if (fd == null) {
                    return (FeatureDescriptor) ((PMIChart) bean).getDynamicProps().get(name);
                } else {
                    return fd;
                }
            }

            @Override
            protected int getPollingMode() {
                // Polling mode and polling rate are both fixed at 0.
                return 0;
            }

            @Override
            protected int getPollingRate() {
                return 0;
            }

            @Override
            protected int getRange() {
                // Combined with TimeUnits.MIN below, the range is 15 minutes.
                return 15;
            }

            @Override
            protected TimeUnits getRangeUnits() {
                return TimeUnits.MIN;
            }

            @Override
            protected int getReturnSize() {
                return 1500;
            }
        };
    }

    /**
     * Mono and color requests of the same size share one image, and any other icon kind returns
     * null.
     */
    public Image getIcon(int i) {
        Image image;
        switch (i) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                image = IconUtil.getRootIcon(this.getClass(), "components/Chart_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                image = IconUtil.getRootIcon(this.getClass(), "components/Chart_32.png").getImage();
                break;
            default:
                image = null;
                break;
        }
        return image;
    }
}

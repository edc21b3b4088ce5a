/*
 * Supplies designer metadata for the status chart: the series data and its format, per-series
 * properties edited through the SeriesPropertiesCustomizer descriptor passed to the constructor,
 * chart and axis styling grouped into Appearance, Domain Axis and Range Axis categories, and date
 * and time styles. initDesc adds a term finder class, a double-click that opens the data binding,
 * and one scripting extension function, getTooltipText, whose default body returns the default
 * tooltip string it is given. getIcon returns the chart images for 16 and 32 pixel requests.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.statuschart.PMIStatusChart;
import com.garvozo.factorypmi.designer.property.customizers.statuschart.SeriesPropertiesCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"MagicNumber"})
public class PMIStatusChartBeanInfo extends CommonBeanInfo {

    // category names for proper clustering of editors
    private static final String CAT_DOMAINAXIS = "Domain Axis";
    // Every axis property reuses these constants so that its editors group under one heading; a
    // string typed differently at one call would put that editor under a separate heading.
    private static final String CAT_RANGEAXIS = "Range Axis";

    public PMIStatusChartBeanInfo() {
        super(PMIStatusChart.class, SeriesPropertiesCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // Foreground and font are removed; the chart exposes its own title, domain axis and range
        // axis font and color properties instead.
        removeProp("opaque");
        removeProp("foreground");
        removeProp("font");

        addCursorCode(4);

        // Data
        addEnumProp("dataFormat", "Data Format", "Format of the incoming data.  In \"wide\" format, the first column" +
                " of the dataset needs to be a timestamp, and every subsequent column represents one series in the " +
                "chart.  In \"tall\" format, the first column is a timestamp, the second column is a series name, and" +
                " the third a value.", "Data", new int[]{0, 1}, new String[]{"Wide", "Tall"}, 16);

        // With Wide (stored as 0), a dataset with columns timestamp, A, B gives series A and B.
        // With Tall (stored as 1), the same series come from rows of timestamp, series name and
        // value.
        addProp("data", "Series Data", "Data about each series.  Data can be in either \"wide\" or \"tall\" format.",
                "Data", 17);

        addProp("properties", "Series Properties Data", "Properties for each series", "Data", 5);

        // Appearance
        addProp("chartTitle", "Chart Title", "Title of this chart.", "Appearance");

        addProp("titleFont", "Title Font", "Font of the chart title.", "Appearance");

        addProp("titleColor", "Title Color", "Color of the chart title.", "Appearance");

        // Worked from the description: with four series each gets a quarter of the space, and a
        // spacing of 0.8 lets each series use 80 percent of that quarter.
        addProp("seriesSpacing", "Series Spacing", "Affects the amount of spacing between series.  Can be between 0" +
                ".0 and 1.0.  The series present on this chart are given equal space to display themselves.  Series " +
                "spacing is the percentage of that space that they use to do so.", "Appearance",
                16);

        addProp("legend", "Legend", "Maps chart colors to descriptions.", "Appearance");

        // Domain Axis
        addProp("domainAxisLabel", "Domain Axis Label", "Label on the domain axis.", CAT_DOMAINAXIS);

        addProp("domainAxisFont", "Domain Axis Font", "Font used on the domain axis.", CAT_DOMAINAXIS);

        addProp("domainAxisColor", "Domain Axis Color", "Color used on the domain axis.", CAT_DOMAINAXIS);

        // Domain axis locations store 2 and 3 while range axis locations store 0 and 1, so copying
        // one pair of arrays onto the other axis would store the wrong numbers.
        addEnumProp("domainAxisLocation", "Domain Axis Location", "Location of the domain axis.", CAT_DOMAINAXIS,
                new int[]{2, 3}, new String[]{"Left", "Right"});

        addProp("domainAxisVisible", "Show Domain Axis", "Sets whether or not the domain axis is visible",
                CAT_DOMAINAXIS, 16);

        // Range Axis
        addProp("rangeAxisLabel", "Range Axis Label", "Label on the range axis.", CAT_RANGEAXIS);

        addProp("rangeAxisFont", "Range Axis Font", "Font used on the range axis.", CAT_RANGEAXIS);

        addProp("rangeAxisColor", "Range Axis Color", "Color used on the range axis.", CAT_RANGEAXIS);

        addEnumProp("rangeAxisLocation", "Range Axis Location", "Location of the range axis.", CAT_RANGEAXIS,
                new int[]{0, 1}, new String[]{"Top", "Bottom"});

        addProp("rangeAxisLowerMargin", "Range Axis Lower Margin", "Lower margin of the range axis.", CAT_RANGEAXIS);

        addProp("rangeAxisUpperMargin", "Range Axis Upper Margin", "Upper margin of the range axis.", CAT_RANGEAXIS);

        addProp("rangeAxisVisible", "Show Range Axis", "Sets whether or not the range axis is visible.", CAT_RANGEAXIS, 16);

        // Date and time styles
        addEnumProp("dateStyle", "Date Style", "The style to display dates in. For international support.", "Appearance",
            new int[] {0, 1, 2, 3},
            new String[] {"Auto", "MDY", "DMY", "YMD"}, 4);

        // Time style values start at 15 rather than 0: Auto, 12 HR and 24 HR store 15, 16 and 17,
        // unlike dateStyle's 0 to 3.
        addEnumProp("timeStyle", "Time Style", "The style to display times of day. For international support.",
                "Appearance", new int[] {15, 16, 17},
                new String[] {"Auto", "12 HR", "24 HR"}, 4);
        
        addDataQuality();

        // propertiesLoading is transient and holds a count of series properties still loading, so
        // it is kept out of the persisted state.
        addTransientProp("propertiesLoading", "Properties Loading", "The number of properties currently being loaded", 9);
    }

    @Override
    protected void initDesc() {
        VisionBeanDescriptor desc = getBeanDescriptor();
        desc.setDisplayName("Status Chart");
        desc.setName("Status Chart");
        desc.setShortDescription("A status chart.");

        // PMIStatusChartTermFinder is registered under the term-finder-class key, and a
        // double-click opens the binding for the data property.
        getBeanDescriptor().setValue("term-finder-class", PMIStatusChartTermFinder.class);
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("data"));

        // The list is filled with descriptors before it is attached to the descriptor further
        // down.
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<ExtensionFunctionDescriptor>();

        // The builder records the name, a String return type, a description and seven arguments in
        // the order a script receives them; the default body returns defaultString unchanged, so
        // an unedited function leaves the chart's own tooltip text in place.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("getTooltipText")
                .returns(String.class)
                .description("Returns a formatted tool tip String.")
                .arg("seriesIndex", "The series index corresponding to the column in the series dataset.")
                .arg("selectedTimeStamp", "The time stamp corresponding to the x value of the " +
                        "displayed tooltip. The time stamp is the number of seconds since the epoch.")
                .arg("timeDiff", "The width of the current status interval measured in seconds " +
                        "since the epoch.")
                .arg("selectedStatus", "The status value corresponding to the x value of the " +
                        "displayed tooltip.")
                .arg("data", "The series dataset as a PyDataset.")
                .arg("properties", "The series properties dataset as a PyDataset.")
                .arg("defaultString", "The default tooltip string.")
                .defaultImpl("return defaultString")
                .build());

        // The filled list is attached once, under the vision-extension-functions key, after every
        // function has been added to it.
        desc.setValue("vision-extension-functions", extensionFunctionList);

    }

    @Override
    public Image getIcon(final int iconKind) {
        // 16 and 32 pixel kinds load the StatusChart images from the components folder, color and
        // mono alike, and other kinds return null.
        switch(iconKind) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16: {
                return IconUtil.getRootIcon(getClass(), "components/StatusChart16.png").getImage();
            }
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32: {
                return IconUtil.getRootIcon(getClass(), "components/StatusChart32.png").getImage();
            }
            default: {
                return null;
            }
        }
    }
}

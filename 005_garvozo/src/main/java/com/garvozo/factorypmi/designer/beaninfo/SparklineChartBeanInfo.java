/*
 * Describes the sparkline chart component to the designer. The constructor names the component
 * class and two customizers, initProperties builds the editable property list, initDesc sets the
 * names and a double-click handler, and getIcon picks the palette image. createTagDropHandler
 * supplies a history drop handler whose fixed settings target the same "data" property that
 * initProperties registers and that the double-click handler opens, so renaming that property
 * means changing all three places.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.SparklineChart;
import com.garvozo.factorypmi.designer.beaninfo.tags.HistoryDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.JComponent;

public class SparklineChartBeanInfo extends CommonBeanInfo {

    private static final String CAT_MARKERS = "Markers";

    public SparklineChartBeanInfo() throws IntrospectionException {
        super(SparklineChart.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);

    }

    /**
     * Dropping a tag on the chart is handled by an anonymous history handler whose every setting
     * is a constant, so each drop asks for the same query shape whatever the tag: averaged values,
     * wide format, a range of 60 in minutes and a return size of 60.
     */
    protected TagDropHandler createTagDropHandler() {
        return new HistoryDropHandler(this) {

            protected AggregationMode getAggregationMode() {
                return AggregationMode.Average;
            }

            protected ReturnFormat getReturnFormat() {
                return ReturnFormat.Wide;
            }

            // The bean argument is ignored; every drop writes into "data", which has to match the
            // property name registered in initProperties.
            protected String getDatasetPropertyName(JComponent bean) {
                return "data";
            }

            protected int getPollingMode() {
                return 0;
            }

            protected int getPollingRate() {
                return 0;
            }

            // getRange and getRangeUnits are read as a pair: 60 here with TimeUnits.MIN below
            // gives a one-hour window.
            protected int getRange() {
                return 60;
            }

            protected TimeUnits getRangeUnits() {
                return TimeUnits.MIN;
            }

            protected int getReturnSize() {
                return 60;
            }
        };
    }

    protected void initProperties() throws IntrospectionException {
        // The removals below come after super.initProperties(), so they act on what the superclass
        // registered; foreground is removed here and re-added further down under the label "Line
        // Color" with its own flag value.
        super.initProperties();
        removeProp("opaque");
        removeProp("foreground");
        removeProp("font");
        addCursorCode();
        addProp("data", "Data", "The history data to draw in the sparkline chart.", "Data", 17);
        addProp("rangeHi", "Range High", "A fixed value for the upper edge of the chart. If left blank (null), the upper range will be calculated automatically.", "Data");
        addProp("rangeLo", "Range Low", "A fixed value for the lower edge of the chart. If left blank (null), the lower range will be calculated automatically.", "Data");
        addProp("desiredHi", "Desired High", "The high value of the desired operating range. If left blank (null), no desired range band will be shown.", "Data", 1);
        addProp("desiredLo", "Desired Low", "The low value of the desired operating range. If left blank (null), no desired range band will be shown.", "Data", 1);

        // The six properties from firstValue through chartMin all pass the same flag value, which
        // differs from the flags on the input properties above, so a new property meant to sit
        // alongside them should reuse it.
        addProp("firstValue", "First Value", "The first (oldest) value in the dataset", "Data", 1048585);

        addProp("lastValue", "Last Value", "The last (most recent) value in the dataset.", "Data", 1048585);

        addProp("minValue", "Min Value", "The smallest value in the dataset.", "Data", 1048585);

        addProp("maxValue", "Max Value", "The largest value in the dataset.", "Data", 1048585);

        addProp("chartMax", "Chart Max", "The value that corresponds to the upper edge of the chart.", "Data", 1048585);
        addProp("chartMin", "Chart Min", "The value that corresponds to the lower edge of the chart.", "Data", 1048585);

        // Re-adds the foreground removed earlier, relabelled as the line colour; dropping this
        // line would leave the designer with no entry for the sparkline's colour.
        addProp("foreground", "Line Color", "The color of the sparkline.", "Appearance", 16);
        addProp("lineWidth", "Line Width", "The width of the sparkline.", "Appearance");
        addProp("desiredRangeColor", "Desired Range Color", "The color of the desired operating range band. Only used if the desired operating range is configured." , "Appearance");

        addProp("borderInset", "Border Inset", "The amount of space to inset the chart inside its border.", "Appearance");

        // markerOptions and markerDescs are parallel arrays, so the value at index i is shown with
        // the label at index i: -1 appears as "None", 0 as "Circle" and 7 as "Empty Square". Both
        // must keep the same length, nine, and the same order, and all four marker style
        // properties below share them, so one edit changes the choices for every marker.
        int[] markerOptions = new int[] {-1, 0, 1, 2, 3, 4, 5, 6, 7};
        String[] markerDescs = new String[] {"None", "Circle", "Empty Circle", "Triangle1", "Empty Triangle1", 
                "Triangle2", "Empty Triangle2", "Square", "Empty Square"};

        addProp("firstMarkerColor", "First Marker Color", "The color of the first value marker", CAT_MARKERS);
        addEnumProp("firstMarkerStyle", "First Marker Style", "The style of the first value marker", CAT_MARKERS,
                 markerOptions, markerDescs);
        addProp("firstMarkerSize", "First Marker Size", "The size of the first value marker", CAT_MARKERS);

        addProp("lastMarkerColor", "Last Marker Color", "The color of the last value marker", CAT_MARKERS);
        addEnumProp("lastMarkerStyle", "Last Marker Style", "The style of the last value marker", CAT_MARKERS,
                 markerOptions, markerDescs);
        addProp("lastMarkerSize", "Last Marker Size", "The size of the last value marker", CAT_MARKERS);

        addProp("loMarkerColor", "Low Marker Color", "The color of the low value marker", CAT_MARKERS);
        addEnumProp("loMarkerStyle", "Low Marker Style", "The style of the low value marker", CAT_MARKERS,
                 markerOptions, markerDescs);
        addProp("loMarkerSize", "Low Marker Size", "The size of the low value marker", CAT_MARKERS);

        addProp("hiMarkerColor", "High Marker Color", "The color of the high value marker", CAT_MARKERS);
        addEnumProp("hiMarkerStyle", "High Marker Style", "The style of the high value marker", CAT_MARKERS,
                 markerOptions, markerDescs);
        addProp("hiMarkerSize", "High Marker Size", "The size of the high value marker", CAT_MARKERS);

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

        addDataQuality();
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setDisplayName("Sparkline Chart");
        getBeanDescriptor().setName("Sparkline Chart");
        getBeanDescriptor().setShortDescription("A very minimalistic chart that displays a trend for single point, with no axes.");
        // Double-clicking the component opens the binding for "data", the same property the drop
        // handler fills.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("data"));
    }


    /**
     * Colour and mono requests of the same size share one image file; any value other than the
     * four BeanInfo icon kinds returns null.
     */
    public java.awt.Image getIcon(int kind) {
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16: {
                return IconUtil.getRootIcon(getClass(), "components/sparkline16.png").getImage();
            }
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32: {
                return IconUtil.getRootIcon(getClass(), "components/sparkline32.png").getImage();
            }
            default:
                return null;
        }
    }
}

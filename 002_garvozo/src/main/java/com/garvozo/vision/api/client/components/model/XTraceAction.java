/*
 * Asks a component's "getXTraceLabel" extension function for a chart label. The chart, pen name
 * and y value are passed along, and the given default is returned when the function is undefined
 * or fails.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.ignition.common.util.LoggerEx;

import org.jfree.chart.JFreeChart;

public class XTraceAction {

    private ExtensibleComponent component;
    private LoggerEx log;
    private JFreeChart chart;

    public XTraceAction(ExtensibleComponent component, JFreeChart chart, LoggerEx log) {
        this.component = component;
        this.log = log;
        this.chart = chart;
    }

    public String getXTraceLabel(String penName, double yValue, String defaultValue) {
        String label = null;
        label = ExtensionFunction.invoke(component, log, "getXTraceLabel", String.class, defaultValue, chart, penName, yValue);
        return label;
    }
}

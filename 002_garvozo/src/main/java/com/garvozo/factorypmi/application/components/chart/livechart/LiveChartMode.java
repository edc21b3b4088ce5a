/*
 * The two live chart settings a component can report: OFF or ON_MOUSEOVER.
 */
package com.garvozo.factorypmi.application.components.chart.livechart;

public enum LiveChartMode {
    OFF,
    ON_MOUSEOVER;

}

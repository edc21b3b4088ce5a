/*
 * Lets a component report which live chart mode it is in.
 */
package com.garvozo.factorypmi.application.components.chart.livechart;

public interface LiveChartComponent {
    LiveChartMode getLiveChartMode();
}

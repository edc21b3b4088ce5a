/*
 * Pen datasource that can also supply a histogram.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

public interface IHistogramDatasource extends IPenDatasource
{
    public IHistogram getHistogram();

}

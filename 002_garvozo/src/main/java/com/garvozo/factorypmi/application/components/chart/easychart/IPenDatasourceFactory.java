package com.garvozo.factorypmi.application.components.chart.easychart;

/**
 * A factory for creating pen datasources. Allows different types of pen source
 * to be created and access the appropriate internals.
 * At the moment the factory doesn't do much, apart from knowing how to create
 * the various types of data source.
 */
public interface IPenDatasourceFactory
{

    IPenDatasource createDatasource();

    /**
     * May return null when the source type has no histogram.
     */
    IHistogramDatasource createHistogram();
}

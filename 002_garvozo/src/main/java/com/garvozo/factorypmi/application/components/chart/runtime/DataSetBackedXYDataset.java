package com.garvozo.factorypmi.application.components.chart.runtime;

import com.garvozo.ignition.common.Dataset;

/**
 * Interface for XYDatasets which are making use of a DataSet to model the 2D tabular data, as opposed to using XYPoints and
 * XYSeries, which model each point individually.
 */
public interface DataSetBackedXYDataset
{
    /**
     * Returns the table that holds the given series; the domain values sit in the column named by
     * getDomainColumnForSeries.
     */
    Dataset getDataSetForSeries(int series);

    int getDomainColumnForSeries(int series);
}

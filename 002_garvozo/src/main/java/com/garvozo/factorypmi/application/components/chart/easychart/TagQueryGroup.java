/*
 * Factory for the tag datasources of one aggregation mode: it makes history datasources with that
 * mode and density histograms.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.sqltags.history.AggregationMode;

public class TagQueryGroup implements IPenDatasourceFactory {
    private AggregationMode aggMode = null;

    public TagQueryGroup(AggregationMode aggMode) {
        this.aggMode = aggMode;
    }

    @Override
    public IPenDatasource createDatasource() {
        return new TagHistoryPenDatasource(aggMode);
    }

    @Override
    public IHistogramDatasource createHistogram() {
        return new TagDensityHistogramSource();
    }

    /**
     * Equality and hash both rest only on the mode, so two groups built with the same constant are
     * interchangeable as keys.
     */
    @Override
    public int hashCode() {
        return aggMode.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TagQueryGroup && ((TagQueryGroup) obj).aggMode == aggMode);
    }

}

/*
 * Abstract histogram producing bucket values over a time range and pixel width, plus linear
 * pixel-to-timestamp mapping.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

public abstract class IHistogram {
    public abstract float[] createHistogramArray(long startDate, long endDate, int width);
    
    protected long widthToDate(int x, long startDate, long endDate, int width) {
        double pct = (double)x / (double)width;
        return Math.round(pct * (endDate-startDate)) + startDate;
    }
}

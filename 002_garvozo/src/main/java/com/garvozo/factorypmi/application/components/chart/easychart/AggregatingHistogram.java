package com.garvozo.factorypmi.application.components.chart.easychart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the average histogram of other histograms.
 */
public class AggregatingHistogram extends IHistogram {
    
    List<IHistogram> histograms;

    public AggregatingHistogram() {
        histograms = new ArrayList<IHistogram>();
    }

    @Override
    public float[] createHistogramArray(long startDate, long endDate, int width) {
        float[] rv = new float[width];
        Arrays.fill(rv,0);

        // For each histogram, add it in to this array at the appropriate x positions.
        for ( IHistogram histogram : histograms ) {
            // Each source is asked for the same range and width, so bucket i covers the same time
            // slice in each.
            float[] vals = histogram.createHistogramArray(startDate, endDate, width);
            // A source returning null adds nothing but still counts in the divisor below, pulling
            // the average toward zero.
            if (vals != null) {
                for (int i = 0; i < width; i++) {
                    rv[i] += vals[i];
                }
            }
        }

        // Divide by the number of histograms to get the average histogram value for each xbucket.
        for (int i = 0; i < width; i++) {
            // With no histograms this is 0/0 in float arithmetic, so every bucket becomes NaN.
            rv[i] /= histograms.size();
        }

        return rv;
    }



    public void addHistogram(IHistogram histogram) {
        histograms.add(histogram);
    }
}

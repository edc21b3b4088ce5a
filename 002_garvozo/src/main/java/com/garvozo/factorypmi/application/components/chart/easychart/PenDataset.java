package com.garvozo.factorypmi.application.components.chart.easychart;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.DomainOrder;
import org.jfree.data.xy.AbstractXYDataset;

/**
 * The XY dataset behind one renderer of an easy chart plot: one series per pen, each series
 * reading its points straight from the pen's data. The datasources that fill the pens call
 * {@link #fireChange()} once they have set new data, so the plot redraws.
 */
public class PenDataset extends AbstractXYDataset implements PenCollection {

    private final List<PenData> pens = new ArrayList<PenData>();

    /**
     * Adds a pen as the next series; the pen learns its parent and series index.
     */
    public void addPen(PenData pen) {
        // The index is taken before appending, so it equals the pen's position in the list; pens
        // are only ever appended.
        pen.setParent(this, pens.size());
        pens.add(pen);
    }

    public PenData getPenData(int series) {
        return pens.get(series);
    }

    public void fireChange() {
        fireDatasetChanged();
    }

    @Override
    public int getPenCount() {
        return pens.size();
    }

    @Override
    public Pen getPen(int idx) {
        return pens.get(idx).getPen();
    }

    @Override
    public int getSeriesCount() {
        return pens.size();
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return pens.get(series).getPenName();
    }

    @Override
    public int getItemCount(int series) {
        return pens.get(series).getPointCount();
    }

    @Override
    public DomainOrder getDomainOrder() {
        // Reported as ascending without checking; AutoAnnotateXYPlot.nearestItem binary-searches
        // on this, so pens must deliver their points sorted by x.
        return DomainOrder.ASCENDING;
    }

    @Override
    public double getXValue(int series, int item) {
        return pens.get(series).getXValue(item);
    }

    @Override
    public double getYValue(int series, int item) {
        return pens.get(series).getYValue(item);
    }

    @Override
    public Number getX(int series, int item) {
        return getXValue(series, item);
    }

    @Override
    public Number getY(int series, int item) {
        return getYValue(series, item);
    }
}

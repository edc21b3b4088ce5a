/*
 * Base for pen datasources that compute their own data: it collects calculated pens and feeds them
 * one shared dataset, with column 0 holding the x values and column n holding the n-th added pen.
 * A subclass calls startup to record the chart and its date range. It then builds a dataset and
 * passes it to setDataset or setDatasetLater. setDataset gives the dataset to every pen and fires
 * a change on each distinct parent dataset.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common base for calculated pens. Operates on a dataset set in the {@link #setDataset(Dataset)} method.
 */
public class AbstractCalculatedPenDatasource implements IPenDatasource {

    protected Dataset           dataset;
    protected List<PenData>     pens;
    protected Set<PenDataset>   datasets;
    protected PMIEasyChart      chart;
    protected Date              startDate;
    protected Date              endDate;

    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass().getSimpleName());

    protected AbstractCalculatedPenDatasource() {
        pens = new ArrayList<>();
        datasets = new HashSet<>();
    }

    @Override
    public void addPen(PenData pen) {
        pens.add(pen);
        if (pen.getParentDataset() != null)
            datasets.add(pen.getParentDataset());
        // Column 0 is the shared x column. The pen is added before its index is taken, so the
        // first pen gets column 1, the second column 2, and so on.
        pen.setXValIndex(0);
        pen.setColumnIndex(pens.size());
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    protected void setDataset(Dataset dataset) {
        this.dataset = dataset;
        // A null dataset is stored but not pushed to the pens, so the pens keep their previous
        // data.
        if (dataset != null) {
            for (PenData pen : pens)
                pen.setData(dataset);
            for (PenDataset pds : datasets)
                pds.fireChange();
        }
    }

    /**
     * Set our dataset to the given dataset, but do it on the EDT.
     * @param dataset the dataset to show
     */
    protected void setDatasetLater(final Dataset dataset) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                setDataset(dataset);
            }
        });
    }
    
    @Override
    public int getNumDatapoints() {
        // For example, 100 rows and 3 pens give 300 points.
        return dataset==null ? 0 : dataset.getRowCount()*pens.size();
    }
    
    protected long getMillisRange(PenData source) {
        // Span from the first to the last x value, rounded to a long and clamped at zero when the
        // values run backwards.
        return Math.max(0, Math.round(source.getXValue(source.getPointCount() -1) - source.getXValue(0)));
    }
    
    @Override
    public void initRefs(Map<String,PenData> allPens) {
        // nothing happens here
    }

    @Override
    public void shutdown() {
        // nothing happens here
    }

    @Override
    public void startup(PMIEasyChart chart) {
        this.chart = chart;
        startDate = chart.getStartDate();
        endDate = chart.getEndDate();
    }

    protected void warn(String msg) {
        // Relies on startup having set chart first.
        if (chart.isShowWarnings())
            System.err.println(msg);
    }
    
    @Override
    public boolean isZoomTracking() {
        return false;
    }
    
}

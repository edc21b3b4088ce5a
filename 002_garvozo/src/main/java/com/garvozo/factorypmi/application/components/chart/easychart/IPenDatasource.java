/*
 * Contract for a chart pen data source: pens are registered, references resolved, then started
 * with a chart and shut down; results are exposed as a dataset.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.ignition.common.Dataset;

import java.util.Map;

public interface IPenDatasource {

    void addPen(PenData penData);

    void initRefs(Map<String,PenData> allPens);

    void startup(PMIEasyChart chart);

    void shutdown();

    int getNumDatapoints();

    Dataset getDataset();

    boolean isZoomTracking();
    
}

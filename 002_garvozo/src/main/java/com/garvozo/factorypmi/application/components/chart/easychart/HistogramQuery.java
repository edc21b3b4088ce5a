/*
 * Runs a single SQL query that selects only a table's timestamp column, using the base class's
 * where and order clauses, and exposes the result as a timestamp histogram. startup clears the
 * dataIn flag, and setData sets it and notifies the chart; getHistogram then wraps whatever
 * dataset is current. The date range comes from the chart's histogram start and end dates. The
 * pen-related datasource methods do nothing here.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.IValue;
import com.garvozo.ignition.common.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistogramQuery extends AbstractSQLQuery implements IHistogramDatasource
{

    /**
     * This flag is set by setData and cleared on each startup.
     */
    boolean dataIn = false;

    public HistogramQuery(String datasource, String tableName, String timeCol)
    {
        super(datasource, tableName, timeCol);
    }

    @Override
    protected QueryInfo getWholeQuery() {
        StringBuilder sb = new StringBuilder();
        List<IValue<? extends Serializable>> params = new ArrayList<>();
        List<Class<?>> paramTypes = new ArrayList<>();
        sb.append("SELECT ");
        sb.append(timeCol);
        sb.append(" FROM ");
        sb.append(tableName);
        // This call appends the clauses to sb and fills params and paramTypes in step with each
        // other.
        generateWhereAndOrder(sb, params, paramTypes);
        // The types array stays null when the query has no parameters.
        Class<?>[] paramTypesArr = null;
        if (params.size()>0) {
            paramTypesArr = paramTypes.toArray(new Class[paramTypes.size()]);
        }
        return new QueryInfo(sb.toString(), params, paramTypesArr);
    }

    @Override
    protected Object registerQuery(int pollTime, boolean runOnce)
    {
        // only run this one time.
        return super.registerQuery(0, true);
    }

    @Override
    protected void setDates(PMIEasyChart chart)
    {
        this.startDate = Value.of(chart.getHistogramStartDate());
        this.endDate = Value.of(chart.getHistogramEndDate());
    }

    @Override
    public void startup(PMIEasyChart chart)
    {
        super.startup(chart);
        this.dataIn = false;
    }

    @Override
    protected void setData(Dataset chartData)
    {
        super.setData(chartData);
        dataIn = true;
        // The chart is notified only if the inherited chart field is set.
        if (chart != null) chart.histogramDataUpdated();
    }
    
    @Override
    public IHistogram getHistogram()
    {
        // A new histogram object is built on each call from the dataset held at that moment.
        return new TimestampQueryBackedHistogram(getDataset());
    }

    public boolean isDataIn()
    {
        return dataIn;
    }

    @Override
    public void addPen(PenData penData)
    {
        // unused.
    }

    @Override
    public void initRefs(Map<String, PenData> allPens)
    {
        // unused.
    }

    @Override
    public int getNumDatapoints()
    {
        // unused
        return 0;
    }

    @Override
    public Dataset getDataset()
    {
        return getData();
    }

    @Override
    public boolean isZoomTracking()
    {
        return false;
    }

}

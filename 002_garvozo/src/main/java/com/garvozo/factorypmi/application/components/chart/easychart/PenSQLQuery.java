package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.IValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The query behind the database pens that share one table, timestamp column, pen where clause and
 * group: it selects the timestamp column and one column per pen over the chart's (zoomed) date
 * range, ordered by time.
 */
public class PenSQLQuery extends AbstractSQLQuery implements IPenDatasource {

    private final List<PenData> pens = new ArrayList<PenData>();
    private final Set<PenDataset> datasets = new HashSet<PenDataset>();

    public PenSQLQuery(String datasource, String tableName, String timeCol) {
        super(datasource, tableName, timeCol);
    }

    @Override
    public void addPen(PenData pen) {
        pens.add(pen);
        // A pen without a parent dataset is still queried, but no dataset is told when its data
        // changes.
        if (pen.getParentDataset() != null) {
            datasets.add(pen.getParentDataset());
        }
        // Column 0 holds the timestamps, so the Nth pen added reads column N.
        pen.setXValIndex(0);
        pen.setColumnIndex(pens.size());
    }

    @Override
    public void initRefs(Map<String, PenData> allPens) {
    }

    @Override
    protected QueryInfo getWholeQuery() {
        StringBuilder sb = new StringBuilder();
        List<IValue<? extends Serializable>> params = new ArrayList<>();
        List<Class<?>> paramTypes = new ArrayList<>();
        sb.append("SELECT ");
        // The select list order matches the column indexes set in addPen: the timestamp first,
        // then the pens in the order they were added.
        sb.append(timeCol);
        for (PenData pen : pens) {
            sb.append(", ");
            sb.append(pen.getPen().getString(PenAttribute.COL_NAME));
        }
        sb.append(" FROM ");
        sb.append(tableName);
        generateWhereAndOrder(sb, params, paramTypes);
        return new QueryInfo(sb.toString(), params, paramTypes.toArray(new Class[paramTypes.size()]));
    }

    /**
     * The dates are read from the chart each time the query runs, so a polling query follows a
     * realtime range or a zoom.
     */
    @Override
    protected void setDates(final PMIEasyChart chart) {
        this.startDate = new IValue<Date>() {
            public Date get() {
                return chart.getZoomedStartDate();
            }
        };
        this.endDate = new IValue<Date>() {
            public Date get() {
                return chart.getZoomedEndDate();
            }
        };
    }

    @Override
    protected void setData(Dataset data) {
        super.setData(data);
        // Every pen reads its own column from the same result; then each dataset holding any of
        // these pens is notified once.
        for (PenData pen : pens) {
            pen.setData(data);
        }
        for (PenDataset dataset : datasets) {
            dataset.fireChange();
        }
    }

    @Override
    public Dataset getDataset() {
        return getData();
    }

    @Override
    public int getNumDatapoints() {
        // Rows times pens; e.g. 100 rows and 3 pens count as 300 points, and 0 before the first
        // result.
        return data == null ? 0 : data.getRowCount() * pens.size();
    }

    @Override
    public boolean isZoomTracking() {
        // Always true: the dates are read from the chart's zoomed range in setDates.
        return true;
    }
}

package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.gateway.SQLQuery;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.IValue;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Common base for queries that operate against the SQL Database
 */
public abstract class AbstractSQLQuery extends AbstractChartQuery {

    // DB stats
    protected String datasource;        // Pen's db datasource
    protected String timeCol;           // Timestamp column name for use in build SQL
    protected String tableName;         // Table Name for use in build SQL
    protected String groupName;         // group name

    // DB query elements
    protected String        penWhere;
    protected IValue<Date>  startDate;
    protected IValue<Date>  endDate;
    protected String        globalWhere;
    protected String        groupWhere;


    public AbstractSQLQuery(String datasource, String tableName, String timeCol) {
        // Cache these values for later use.
        this.datasource = "";
        // Fields start as empty strings; the setters below store whatever is passed, including
        // null.
        this.timeCol = "";
        this.tableName = "";
        this.groupName = "";

        // DB query elements
        this.penWhere = "";
        // Null dates add no time condition to the WHERE clause.
        startDate = null;
        endDate = null;
        globalWhere = "";
        groupWhere = "";

        setDatasource(datasource);
        setTableName(tableName);
        setTimeCol(timeCol);
    }

    @Override
    protected Object registerQuery(int pollTime, boolean runOnce) {
        // The query text and parameters are fixed at registration; later changes to dates or where
        // clauses need a new registration to take effect.
        QueryInfo q = getWholeQuery();
        SQLQuery query = new SQLQuery(q.getQuery(), datasource, q.getParams(), q.getParamTypes());
        return QueryManager.getInstance().registerQuery(query, this, Dataset.class, pollTime, runOnce, true);
    }

    @Override
    protected void setChart(PMIEasyChart chart) {
        super.setChart(chart);

        setDates(chart);

        setGlobalWhere(chart.getGlobalWhereClause());

        if (groupName != null && groupName.length() > 0) {
            // The chart property is named "group_" plus the group name, the same key DBPen checks
            // for.
            setGroupWhere((String)chart.getPropertyValue("group_" + groupName));
        }
        else {
            // No group name means no group condition.
            setGroupWhere("");
        }

    }

    protected abstract void setDates(PMIEasyChart chart);

    @Override
    public String toString() {
        // Rebuilds the whole query each call, so this costs as much as a registration.
        QueryInfo q = getWholeQuery();
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("(\"");
        sb.append(q.getQuery()).append("\", [");
        if (q.getParams() != null) {
            for (int i = 0; i < q.getParams().size(); i++) {
                // The IValue holders are unwrapped here only for display; a null holder prints as
                // "null".
                sb.append(q.getParams().get(i) == null ? "null" : q.getParams().get(i).get().toString());
                if (i < q.getParams().size()-1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("])");
        return sb.toString();
    }

    /**
     * Get the name of what the quality should be attributed to.
     * This will be unique to this query (even occasionally among different instances of the same kind of query),
     * yet meaningful to the user.
     *
     * @return The quasi property name.
     */
    @Override
    protected String getQuasiPropertyName() {
        QueryInfo q = getWholeQuery();
        // Uses the SQL text but not the parameter values, so queries differing only in dates get
        // the same name.
        return String.format("%s \"%s\"", getClass().getSimpleName(), q.getQuery());
    }

    public void setTableName(String tName) {
        this.tableName = tName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTimeCol(String timeCol) {
        this.timeCol = timeCol;
    }

    public String getTimeCol() {
        return timeCol;
    }

    /**
     * Returns 1 when a condition was appended so callers can add it to the running count.
     */
    private int appendWhere(StringBuilder sb, String s, int numConditions) {
        if (StringUtils.isNotEmpty(s)) {
            if (numConditions > 0) {
                sb.append(" AND ");
            }
            else {
                // The first condition only needs a space after WHERE; later ones are joined with
                // AND.
                sb.append(" ");
            }
            // The fragment is appended verbatim.
            sb.append(s);
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Generate the where and order section of the PreparedStatement query.
     * @param sb the portion of the SQL query to append the where clause to
     * @param paramList list of parameters, presumably to add to.
     * @param paramTypes list of parameter types, presumably to add to.
     */
    protected void generateWhereAndOrder(StringBuilder sb, List<IValue<? extends Serializable>> paramList,
                                                    List<Class<?>> paramTypes) {

        // Mirrors every condition below, so WHERE is never written without at least one condition.
        if ((startDate != null && startDate.get() != null) || (endDate != null && endDate.get() != null)
                    || StringUtils.isNotEmpty(globalWhere) ||
                    StringUtils.isNotEmpty(penWhere) || StringUtils.isNotEmpty(groupWhere)) {
            sb.append(" WHERE");

            int numConditions = 0;

            // Start the query with a condition on the time column being at or after the start date.
            if (startDate != null && startDate.get() != null) {
                sb.append(" ");
                sb.append(timeCol);
                sb.append(" >= ?");
                // Parameters must be added in placeholder order: start date first, then end date.
                paramList.add(startDate);
                paramTypes.add(Date.class);
                numConditions++;
            }  // Otherwise... don't add it.

            // End the query with the time column at or before the end date.
            if (endDate != null && endDate.get() != null) {
                if (numConditions > 0) {
                    sb.append(" AND ");
                }
                else {
                    sb.append(" ");
                }
                sb.append(timeCol);
                sb.append(" <= ?");
                paramList.add(endDate);
                paramTypes.add(Date.class);
                numConditions++;
            }

            // Global Where
            numConditions += appendWhere(sb, globalWhere, numConditions);

            // Pen Where
            numConditions += appendWhere(sb, penWhere, numConditions);

            // group where
            numConditions += appendWhere(sb, groupWhere, numConditions);

        }

        // Sort it in ascending order by the timstamp column.
        sb.append(" ORDER BY ");
        // ORDER BY is always written, even when there is no WHERE.
        sb.append(timeCol);

    }

    /**
     * Get the entire query as a string, with the parameters as the second stage of information.
     * @return (String query, List<IValue<Serializable>> parameters) as a QueryInfo
     */
    protected abstract QueryInfo getWholeQuery();

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    protected void setGlobalWhere(String globalWhere) {
        this.globalWhere = globalWhere;
    }

    protected void setGroupWhere(String groupWhere) {
        this.groupWhere = groupWhere;
    }

    public String getPenWhere() {
        return penWhere;
    }

    public void setPenWhere(String penWhere) {
        this.penWhere = penWhere;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    protected static class QueryInfo {
        String query;
        List<IValue<? extends Serializable>> params;
        /**
         * Parallel to params: one type per parameter, in the same order.
         */
        Class<?>[] paramTypes;

        public QueryInfo(String query, List<IValue<? extends Serializable>> params, Class<?>[] paramTypes) {
            this.query = query;
            this.params = params;
            this.paramTypes = paramTypes;
        }

        public String getQuery() {
            return query;
        }

        public List<IValue<? extends Serializable>> getParams() {
            return params;
        }

        public Class<?>[] getParamTypes() {
            return paramTypes;
        }
    }
}

/*
 * Identifies a group of pen queries by datasource, table, x-value column, group name and pen where
 * clause, and builds the SQL or histogram query for that group. The constructor joins the five
 * values with '$', and equals, hashCode and toString all use that joined string. Two keys with
 * equal values therefore act as the same map key.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

public class QueryGroupKey implements IPenDatasourceFactory {
    public String tableName;
    public String datasource;
    public String xValCol;
    public String penWhere;
    public String groupName;

    /**
     * Set only in the constructor, so if the public fields are reassigned later, equality and
     * hashing still reflect the values given at construction.
     */
    private String combined;


    public QueryGroupKey(String datasource, String tableName, String xValCol, String penWhere, String groupName) {
        this.tableName = tableName;
        this.datasource = datasource;
        this.xValCol = xValCol;
        this.penWhere = penWhere;
        this.groupName = groupName;

        // Example: datasource db, table t, column ts, group g and where x=1 give db$t$ts$g$x=1; a
        // null value shows up as the text null.
        combined = datasource + '$' + tableName + '$' + xValCol + '$' + groupName + '$' + penWhere;
    }

    public boolean equals(Object obj) {
        if (obj instanceof QueryGroupKey) {
            return combined.equals(((QueryGroupKey) obj).combined);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return combined.hashCode();
    }

    public String toString() {
        return combined;
    }

    /**
     * Each call builds a new query from the current field values; the key keeps no reference to
     * it.
     */
    public IPenDatasource createDatasource() {
        PenSQLQuery query = new PenSQLQuery(datasource,tableName, xValCol);
        query.setPenWhere(penWhere);
        query.setGroupName(groupName);
        return query;
    }

    public IHistogramDatasource createHistogram() {
        HistogramQuery query = new HistogramQuery(datasource,tableName, xValCol);
        query.setPenWhere(penWhere);
        query.setGroupName(groupName);
        return query;
    }


}

package com.garvozo.factorypmi.application.binding.interchange;

import com.google.common.base.Objects;

/**
 * SQL query binding settings: the select query, the datasource, the fallback value (null for
 * none), the update query used when writing back, polling, and whether the result dataset is
 * serializable and pushing back is enabled.
 */
public class SQLQueryBindingConfig implements BindingConfiguration {

    public static final String TYPE = "sql";

    @Searchable
    public String query;
    @Searchable
    public String datasource;
    public String fallbackValue;
    @Searchable
    public String updateQuery;
    public PollingConfig polling;
    public boolean serializableDataset;
    public boolean pushEnabled;

    /**
     * There is no constructor, so the fields are set one by one. Until then strings and polling
     * are null and both flags are false.
     */
    public String getBindingType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SQLQueryBindingConfig that = (SQLQueryBindingConfig) o;
        // Polling compares by PollingConfig.equals, with two nulls equal.
        return serializableDataset == that.serializableDataset &&
                pushEnabled == that.pushEnabled &&
                Objects.equal(query, that.query) &&
                Objects.equal(datasource, that.datasource) &&
                Objects.equal(fallbackValue, that.fallbackValue) &&
                Objects.equal(updateQuery, that.updateQuery) &&
                Objects.equal(polling, that.polling);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields of equals, so equal configs hash alike.
        return Objects.hashCode(query, datasource, fallbackValue, updateQuery, polling, serializableDataset, pushEnabled);
    }
}

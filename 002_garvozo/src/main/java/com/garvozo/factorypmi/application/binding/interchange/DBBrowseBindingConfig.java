/*
 * Holds the settings for a database browse binding: the database, table, key columns and their
 * values, selected and ordering columns, an update flag and polling settings. The fields are
 * public and set directly or through the constructor. equals and hashCode compare every field, and
 * they compare arrays by their contents.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import java.util.Arrays;

public class DBBrowseBindingConfig implements BindingConfiguration {

    /**
     * Type string returned by every instance of this class.
     */
    public static final String TYPE = "sql-browse";

    /**
     * Fields marked Searchable carry the runtime-retained marker. update and serializableDataset
     * do not have it.
     */
    @Searchable
    public String database;
    @Searchable
    public String tableName;
    @Searchable
    public String[] keyColumns;
    @Searchable
    public String[] keyValues;
    @Searchable
    public String[] selectColumns;
    @Searchable
    public String[] orderColumns;
    public boolean update;
    @Searchable
    public PollingConfig polling;
    public boolean serializableDataset;

    public DBBrowseBindingConfig() {

    }

    /**
     * Leaves update and serializableDataset false and polling null. The arrays are stored as
     * given, so later changes to the caller's arrays change this config and its hash.
     */
    public DBBrowseBindingConfig(String database,
                                 String tableName,
                                 String[] keyColumns,
                                 String[] keyValues,
                                 String[] selectColumns,
                                 String[] orderColumns) {
        this.database = database;
        this.tableName = tableName;
        this.keyColumns = keyColumns;
        this.keyValues = keyValues;
        this.selectColumns = selectColumns;
        this.orderColumns = orderColumns;
    }

    public String getBindingType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DBBrowseBindingConfig that = (DBBrowseBindingConfig) o;

        if (update != that.update) return false;
        if (serializableDataset != that.serializableDataset) return false;
        if (database != null ? !database.equals(that.database) : that.database != null) return false;
        if (tableName != null ? !tableName.equals(that.tableName) : that.tableName != null) return false;
        // Compares element by element, so two distinct arrays that both hold {"id"} count as
        // equal, and two null arrays are equal too.
        if (!Arrays.equals(keyColumns, that.keyColumns)) return false;
        if (!Arrays.equals(keyValues, that.keyValues)) return false;
        if (!Arrays.equals(selectColumns, that.selectColumns)) return false;
        if (!Arrays.equals(orderColumns, that.orderColumns)) return false;
        return polling != null ? polling.equals(that.polling) : that.polling == null;
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so configs that are equal always get the same hash.
        int result = database != null ? database.hashCode() : 0;
        result = 31 * result + (tableName != null ? tableName.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(keyColumns);
        result = 31 * result + Arrays.hashCode(keyValues);
        result = 31 * result + Arrays.hashCode(selectColumns);
        result = 31 * result + Arrays.hashCode(orderColumns);
        result = 31 * result + (update ? 1 : 0);
        result = 31 * result + (polling != null ? polling.hashCode() : 0);
        result = 31 * result + (serializableDataset ? 1 : 0);
        return result;
    }
}

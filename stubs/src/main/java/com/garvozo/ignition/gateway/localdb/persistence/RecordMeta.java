// Stand-in for the host platform: a record type of the gateway's (older) internal database: its
// class, table name and fields.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import simpleorm.dataset.SFieldScalar;

public class RecordMeta<T extends PersistentRecord> {
    private final Class<T> recordClass;
    private final String tableName;
    private final List<SFieldScalar> fields = new CopyOnWriteArrayList<>();

    public RecordMeta(Class<T> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<SFieldScalar> getFields() {
        return List.copyOf(fields);
    }

    void addField(SFieldScalar field) {
        fields.add(field);
    }
}

// Stand-in for the host platform: a record of the gateway's (older) internal database: values by field.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import simpleorm.dataset.SFieldScalar;

public abstract class PersistentRecord {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public abstract RecordMeta<?> getMeta();

    public Object getObject(SFieldScalar field) {
        return values.get(field.getFieldName());
    }

    public void setObject(SFieldScalar field, Object value) {
        values.put(field.getFieldName(), value);
    }

    public String getString(StringField field) {
        return (String) values.get(field.getFieldName());
    }

    public void setString(StringField field, String value) {
        setObject(field, value);
    }

    public Long getLong(LongField field) {
        return (Long) values.get(field.getFieldName());
    }

    public void setLong(LongField field, long value) {
        setObject(field, value);
    }

    public Integer getInt(IntField field) {
        Object v = values.get(field.getFieldName());
        return v == null ? field.getDefault() : (Integer) v;
    }

    public void setInt(IntField field, int value) {
        setObject(field, value);
    }

    /** The values set, by field name. */
    public Map<String, Object> getValues() {
        return Map.copyOf(values);
    }
}

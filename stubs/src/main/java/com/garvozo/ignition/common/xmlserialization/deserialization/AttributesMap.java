// Stand-in for the host platform: the attributes of an element being read.
package com.garvozo.ignition.common.xmlserialization.deserialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributesMap {
    private final Map<String, String> values = new LinkedHashMap<>();

    public AttributesMap() {
    }

    public AttributesMap(Map<String, String> values) {
        this.values.putAll(values);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    public int getInt(String key, int fallback) {
        String v = values.get(key);
        return v == null ? fallback : Integer.parseInt(v.trim());
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Map<String, String> asMap() {
        return values;
    }
}

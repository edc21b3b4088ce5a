// Stand-in for the host platform: a node of a JSON document: object, array or value (client.jsonedit).
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.gson.JsonElement;

public enum NodeType {
    /** A JSON object: children by key. */
    Object,
    /** A JSON array: children by index. */
    Array,
    /** A string, number, boolean or null. */
    Value;

    public static NodeType of(JsonElement e) {
        if (e != null && e.isJsonObject()) {
            return Object;
        }
        if (e != null && e.isJsonArray()) {
            return Array;
        }
        return Value;
    }
}

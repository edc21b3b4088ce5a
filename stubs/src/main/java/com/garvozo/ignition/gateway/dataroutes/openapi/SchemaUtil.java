// Stand-in for the host platform: builds JSON schemas for the API description.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import java.lang.reflect.RecordComponent;
import java.util.Collection;

public final class SchemaUtil {
    private SchemaUtil() {
    }

    /** The schema of a record type: an object with a property per record component. */
    public static JsonObject fromType(Class<?> type) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", JsonType.OBJECT.schemaName());
        JsonObject properties = new JsonObject();
        RecordComponent[] components = type.getRecordComponents();
        if (components != null) {
            for (RecordComponent c : components) {
                JsonObject p = typeOf(c.getType());
                Description d = c.getAnnotation(Description.class);
                if (d != null) {
                    p.addProperty("description", d.value());
                }
                properties.add(c.getName(), p);
            }
        }
        schema.add("properties", properties);
        return schema;
    }

    private static JsonObject typeOf(Class<?> t) {
        JsonType jt;
        if (t == String.class || t.isEnum() || t == char.class || t == Character.class) {
            jt = JsonType.STRING;
        } else if (t == int.class || t == long.class || t == short.class || t == byte.class
            || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class) {
            jt = JsonType.INTEGER;
        } else if (t == double.class || t == float.class || Number.class.isAssignableFrom(t)) {
            jt = JsonType.NUMBER;
        } else if (t == boolean.class || t == Boolean.class) {
            jt = JsonType.BOOLEAN;
        } else if (t.isArray() || Collection.class.isAssignableFrom(t)) {
            jt = JsonType.ARRAY;
        } else if (t.isRecord()) {
            return fromType(t);
        } else {
            jt = JsonType.OBJECT;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", jt.schemaName());
        return o;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final JsonObject schema = new JsonObject();
        private final JsonObject properties = new JsonObject();

        public Builder type(JsonType type) {
            schema.addProperty("type", type.schemaName());
            return this;
        }

        public Builder property(String name, JsonType type) {
            JsonObject p = new JsonObject();
            p.addProperty("type", type.schemaName());
            properties.add(name, p);
            return this;
        }

        public JsonObject build() {
            JsonObject out = schema.deepCopy();
            if (properties.size() > 0) {
                out.add("properties", properties.deepCopy());
            }
            return out;
        }
    }
}

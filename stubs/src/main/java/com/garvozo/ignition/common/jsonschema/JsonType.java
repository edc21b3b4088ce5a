// Stand-in for the host platform: the types of JSON schema.
package com.garvozo.ignition.common.jsonschema;

public enum JsonType {
    STRING,
    NUMBER,
    INTEGER,
    BOOLEAN,
    OBJECT,
    ARRAY,
    NULL;

    /** The name JSON schema uses ("string", ...). */
    public String schemaName() {
        return name().toLowerCase();
    }
}

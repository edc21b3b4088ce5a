// Stand-in for the host platform: a JSON value held by a document property (Gson JsonElement).
package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;

import java.io.Serializable;

public abstract class DocumentElement implements Serializable {
    private static final Gson COMPACT = new Gson();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    /** The JSON value. */
    public abstract JsonElement toJsonElement();

    /** The JSON text on one line. */
    public String toStringNoIndent() {
        return COMPACT.toJson(toJsonElement());
    }

    @Override
    public String toString() {
        return PRETTY.toJson(toJsonElement());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentElement && toJsonElement().equals(((DocumentElement) o).toJsonElement());
    }

    @Override
    public int hashCode() {
        return toJsonElement().hashCode();
    }
}

// Stand-in for the host platform: a JSON object document (Gson JsonObject).
package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

public class Document extends DocumentElement {
    // Gson's tree is not serializable, so the document travels as its JSON text.
    private final String json;
    private transient JsonObject object;

    public Document(JsonObject object) {
        this.object = object.deepCopy();
        this.json = this.object.toString();
    }

    public JsonObject getJsonObject() {
        return toJsonElement().deepCopy();
    }

    @Override
    public JsonObject toJsonElement() {
        if (object == null) {
            object = JsonParser.parseString(json).getAsJsonObject();
        }
        return object;
    }
}

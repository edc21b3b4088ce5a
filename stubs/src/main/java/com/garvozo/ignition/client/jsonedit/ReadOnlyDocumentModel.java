// Stand-in for the host platform: a JSON document no node of which may change (client.jsonedit).
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.gson.JsonObject;

public class ReadOnlyDocumentModel extends DocumentModel {

    /** An empty, read-only document. */
    public ReadOnlyDocumentModel() {
        super();
    }

    public ReadOnlyDocumentModel(DocumentNode root, JsonObject schema) {
        super(root, schema);
    }

    @Override
    public boolean isKeyEditable(DocumentNode node) {
        return false;
    }

    @Override
    public boolean isValueEditable(DocumentNode node) {
        return false;
    }
}

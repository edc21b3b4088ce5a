// Stand-in for the host platform: a JSON document being edited: a node tree, which nodes may change, and its check against a JSON schema ("validationResults" is bound) (client.jsonedit).
package com.garvozo.ignition.client.jsonedit;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;

public class DocumentModel {

    /** Told of every change of a node of the model. */
    @FunctionalInterface
    public interface NodeChangeListener {
        void nodeChanged(DocumentNode node, String propertyName, Object oldValue, Object newValue);
    }

    private final DocumentNode root;
    private final JsonObject schema;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final List<NodeChangeListener> nodeListeners = new CopyOnWriteArrayList<>();
    private List<String> validationResults = Collections.emptyList();

    /** An empty object document. */
    public DocumentModel() {
        this(fromGson(new JsonObject()), null);
    }

    public DocumentModel(DocumentNode root) {
        this(root, null);
    }

    /** The document's JSON; an empty object when the document is null. */
    public DocumentModel(com.garvozo.ignition.common.document.Document document) {
        this(fromGson(document == null ? new JsonObject() : document.getJsonObject()), null);
    }

    /** A document of the root, checked against the JSON schema (null: no checks). */
    public DocumentModel(DocumentNode root, JsonObject schema) {
        this.root = root;
        this.schema = schema;
        root.setModel(this);
        validate();
    }

    /** The node tree of a JSON element. */
    public static DocumentNode fromGson(JsonElement element) {
        return new DocumentNode(null, element == null ? JsonNull.INSTANCE : element);
    }

    public DocumentNode getRoot() {
        return root;
    }

    public JsonObject getSchema() {
        return schema;
    }

    /** The document as JSON. */
    public JsonElement getAsJsonTree() {
        return root.toJson();
    }

    /** Whether the node's key may change (and the node be removed). */
    public boolean isKeyEditable(DocumentNode node) {
        return true;
    }

    /** Whether the node's value may change. */
    public boolean isValueEditable(DocumentNode node) {
        return true;
    }

    /** Whether anything in the document may change. */
    public boolean isEditable() {
        return isValueEditable(root);
    }

    /** Takes the element's content into the document (what may not change stays). */
    public void update(JsonElement element) {
        root.update(element);
    }

    /** The schema violations found ("path: problem"); empty when the document is valid. */
    public List<String> getValidationResults() {
        return validationResults;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    public void addNodeChangeListener(NodeChangeListener l) {
        nodeListeners.add(l);
    }

    public void removeNodeChangeListener(NodeChangeListener l) {
        nodeListeners.remove(l);
    }

    void fireNodeChanged(DocumentNode node, String property, Object oldValue, Object newValue) {
        for (NodeChangeListener l : nodeListeners) {
            l.nodeChanged(node, property, oldValue, newValue);
        }
        validate();
    }

    /** Checks the document against the schema; "validationResults" fires when the result changes. */
    public void validate() {
        List<String> results = new ArrayList<>();
        if (schema != null) {
            check(root.toJson(), schema, "$", results);
        }
        List<String> old = validationResults;
        if (!old.equals(results)) {
            validationResults = Collections.unmodifiableList(results);
            pcs.firePropertyChange("validationResults", old, validationResults);
        }
    }

    /** Checks the schema's "type", "required", "properties" and "items". */
    private static void check(JsonElement e, JsonObject s, String path, List<String> out) {
        if (s.has("type")) {
            String type = s.get("type").getAsString();
            boolean ok = switch (type) {
                case "object" -> e.isJsonObject();
                case "array" -> e.isJsonArray();
                case "string" -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
                case "number", "integer" -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
                case "boolean" -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean();
                case "null" -> e.isJsonNull();
                default -> true;
            };
            if (!ok) {
                out.add(path + ": expected " + type);
                return;
            }
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (s.has("required")) {
                for (JsonElement r : s.getAsJsonArray("required")) {
                    if (!o.has(r.getAsString())) {
                        out.add(path + ": missing \"" + r.getAsString() + "\"");
                    }
                }
            }
            if (s.has("properties")) {
                JsonObject props = s.getAsJsonObject("properties");
                for (Map.Entry<String, JsonElement> p : o.entrySet()) {
                    if (props.has(p.getKey()) && props.get(p.getKey()).isJsonObject()) {
                        check(p.getValue(), props.getAsJsonObject(p.getKey()), path + "." + p.getKey(), out);
                    }
                }
            }
        } else if (e.isJsonArray() && s.has("items") && s.get("items").isJsonObject()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                check(a.get(i), s.getAsJsonObject("items"), path + "[" + i + "]", out);
            }
        }
    }
}

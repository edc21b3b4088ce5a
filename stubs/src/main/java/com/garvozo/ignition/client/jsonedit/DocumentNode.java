// Stand-in for the host platform: a node of a JSON document (its key, kind, value and children); "value" and "children" are bound (client.jsonedit).
package com.garvozo.ignition.client.jsonedit;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;

public class DocumentNode {
    private DocumentModel model;
    private DocumentNode parent;
    private String key;
    private NodeType type;
    private Object value;
    private final List<DocumentNode> children = new ArrayList<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /** A node of the JSON element, with its children (key null for a root). */
    public DocumentNode(String key, JsonElement element) {
        this.key = key;
        this.type = NodeType.of(element);
        if (type == NodeType.Object) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                addChildNode(new DocumentNode(e.getKey(), e.getValue()));
            }
        } else if (type == NodeType.Array) {
            JsonArray a = element.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                addChildNode(new DocumentNode(String.valueOf(i), a.get(i)));
            }
        } else {
            value = toValue(element);
        }
    }

    private void addChildNode(DocumentNode child) {
        child.parent = this;
        child.setModel(model);
        children.add(child);
    }

    void setModel(DocumentModel model) {
        this.model = model;
        for (DocumentNode c : children) {
            c.setModel(model);
        }
    }

    private static Object toValue(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            return p.getAsNumber();
        }
        return p.getAsString();
    }

    public DocumentModel getModel() {
        return model;
    }

    public DocumentNode getParent() {
        return parent;
    }

    /** The key in the parent object, the index in the parent array, or null for the root. */
    public String getKey() {
        return key;
    }

    public NodeType getType() {
        return type;
    }

    /** The value of a Value node (String, Number, Boolean or null). */
    public Object getValue() {
        return value;
    }

    /** Sets the value of a Value node; "value" fires and the model's node listeners are told. */
    public void setValue(Object newValue) {
        Object old = value;
        if (Objects.equals(old, newValue)) {
            return;
        }
        value = newValue;
        pcs.firePropertyChange("value", old, newValue);
        if (model != null) {
            model.fireNodeChanged(this, "value", old, newValue);
        }
    }

    public List<DocumentNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** The child with the key. */
    public Optional<DocumentNode> findChild(String childKey) {
        for (DocumentNode c : children) {
            if (Objects.equals(c.key, childKey)) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }

    /**
     * Takes the element's content: values of the same keys and kinds are set in place, other
     * children are replaced ("children" fires). Values the model does not let change are kept.
     */
    void update(JsonElement element) {
        NodeType newType = NodeType.of(element);
        if (newType == NodeType.Value && type == NodeType.Value) {
            if (model == null || model.isValueEditable(this)) {
                setValue(toValue(element));
            }
            return;
        }
        if (newType != type) {
            if (model != null && !model.isValueEditable(this)) {
                return;
            }
            replaceWith(element);
            return;
        }
        List<String> keys = new ArrayList<>();
        List<JsonElement> elements = new ArrayList<>();
        if (type == NodeType.Object) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                keys.add(e.getKey());
                elements.add(e.getValue());
            }
        } else {
            JsonArray a = element.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                keys.add(String.valueOf(i));
                elements.add(a.get(i));
            }
        }
        List<DocumentNode> old = new ArrayList<>(children);
        boolean structure = false;
        List<DocumentNode> next = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            Optional<DocumentNode> existing = findChild(keys.get(i));
            if (existing.isPresent()) {
                existing.get().update(elements.get(i));
                next.add(existing.get());
            } else {
                DocumentNode n = new DocumentNode(keys.get(i), elements.get(i));
                n.parent = this;
                n.setModel(model);
                next.add(n);
                structure = true;
            }
        }
        for (DocumentNode o : old) {
            if (!next.contains(o)) {
                if (model != null && !model.isKeyEditable(o)) {
                    next.add(o);
                } else {
                    structure = true;
                }
            }
        }
        if (structure) {
            children.clear();
            children.addAll(next);
            pcs.firePropertyChange("children", old, getChildren());
            if (model != null) {
                model.fireNodeChanged(this, "children", old, getChildren());
            }
        }
    }

    private void replaceWith(JsonElement element) {
        DocumentNode fresh = new DocumentNode(key, element);
        List<DocumentNode> old = new ArrayList<>(children);
        Object oldValue = value;
        type = fresh.type;
        value = fresh.value;
        children.clear();
        for (DocumentNode c : fresh.children) {
            addChildNode(c);
        }
        pcs.firePropertyChange("value", oldValue, value);
        if (model != null) {
            model.fireNodeChanged(this, "children", old, getChildren());
        }
    }

    /** The node as JSON. */
    public JsonElement toJson() {
        switch (type) {
            case Object: {
                JsonObject o = new JsonObject();
                for (DocumentNode c : children) {
                    o.add(c.key, c.toJson());
                }
                return o;
            }
            case Array: {
                JsonArray a = new JsonArray();
                for (DocumentNode c : children) {
                    a.add(c.toJson());
                }
                return a;
            }
            default:
                if (value == null) {
                    return JsonNull.INSTANCE;
                }
                if (value instanceof Boolean b) {
                    return new JsonPrimitive(b);
                }
                if (value instanceof Number n) {
                    return new JsonPrimitive(n);
                }
                return new JsonPrimitive(value.toString());
        }
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    @Override
    public String toString() {
        return key + "=" + toJson();
    }
}

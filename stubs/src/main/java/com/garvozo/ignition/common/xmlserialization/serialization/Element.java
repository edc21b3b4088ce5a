// Stand-in for the host platform: one element of the serialized XML tree: a name, attributes,
// text and child elements.
package com.garvozo.ignition.common.xmlserialization.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();
    private String text;

    public Element(String name) {
        this.name = name;
    }

    /**
     * A sub-element of an object element: the parent (may be null, the element is added with
     * addChild), the element name of the object it belongs to, its own name and its text.
     */
    public Element(Element parent, String objectElementName, String name, String text) {
        this.name = name;
        this.text = text;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public String getName() {
        return name;
    }

    public void addChild(Element child) {
        if (child != null) {
            children.add(child);
        }
    }

    public List<Element> getChildren() {
        return children;
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, String.valueOf(value));
        }
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

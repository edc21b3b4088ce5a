// Stand-in for the host platform: the description of a tag to create: its name, type, data type,
// value and attributes, filled from a property set. A definition is a client tag unless the set
// names another type (property "TagType"); a folder definition holds the definitions inside it.
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.tags.AbstractTag;

public class TagDefinition extends AbstractTag implements TagNode {
    private String name;
    private TagType tagType = TagType.Client;
    private final java.util.List<TagDefinition> children = new java.util.ArrayList<>();

    /** The definitions inside a folder definition; null for a tag. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends TagNode> java.util.List<T> getChildren() {
        return tagType == TagType.Folder ? (java.util.List<T>) new java.util.ArrayList<TagNode>(children) : null;
    }

    /** Adds a definition inside this (folder) definition. */
    public void addChild(TagDefinition child) {
        children.add(child);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public TagType getType() {
        return tagType;
    }

    public void setType(TagType type) {
        this.tagType = type;
    }

    /**
     * Takes the values of the set: Name, TagType, DataType, Enabled and Value set those; every
     * other property becomes an attribute (under its TagProp when one has the name).
     */
    public void merge(PropertySet config) {
        for (PropertyValue pv : config) {
            Property<?> p = pv.getProperty();
            Object v = pv.getValue();
            String n = p.getName();
            if ("Name".equalsIgnoreCase(n)) {
                setName(v == null ? null : v.toString());
            } else if ("TagType".equalsIgnoreCase(n)) {
                setType(v instanceof TagType t ? t : v == null ? TagType.Client : TagType.valueOf(v.toString()));
            } else if ("DataType".equalsIgnoreCase(n)) {
                setDataType(v instanceof DataType d ? d : v == null ? null : DataType.valueOf(v.toString()));
            } else if ("Enabled".equalsIgnoreCase(n)) {
                setEnabled(v == null || TypeUtilities.toBool(v));
            } else if ("Value".equalsIgnoreCase(n)) {
                setCurrentValue(v instanceof QualifiedValue q ? q : new BasicQualifiedValue(v));
            } else {
                TagProp tp = TagProp.getProp(n);
                setAttribute(tp != null ? tp : p, v instanceof QualifiedValue q ? q : new BasicQualifiedValue(v));
            }
        }
    }
}

// Stand-in for the host platform: what a browse tells of one node of a tag tree:
// its name, kind, data type, current value and whether it has children.
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.io.Serializable;

public interface NodeDescription extends Serializable {
    String getName();

    TagObjectType getObjectType();

    DataType getDataType();

    QualifiedValue getCurrentValue();

    boolean hasChildren();

    /** The id of the node's type, e.g. the UDT definition of a UDT instance; null when it has none. */
    default String getSubTypeId() {
        return null;
    }

    /** Builds a plain node description. */
    class NodeDescriptionBuilder {
        private String name;
        private TagObjectType objectType = TagObjectType.AtomicTag;
        private DataType dataType;
        private QualifiedValue value;
        private boolean hasChildren;
        private String subTypeId;

        public NodeDescriptionBuilder name(String name) {
            this.name = name;
            return this;
        }

        public NodeDescriptionBuilder objectType(TagObjectType objectType) {
            this.objectType = objectType;
            return this;
        }

        public NodeDescriptionBuilder dataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public NodeDescriptionBuilder value(QualifiedValue value) {
            this.value = value;
            return this;
        }

        public NodeDescriptionBuilder hasChildren(boolean hasChildren) {
            this.hasChildren = hasChildren;
            return this;
        }

        public NodeDescriptionBuilder subTypeId(String subTypeId) {
            this.subTypeId = subTypeId;
            return this;
        }

        public NodeDescription build() {
            return new BasicNodeDescription(name, objectType, dataType, value, hasChildren, subTypeId);
        }
    }

    /** A node description holding its values. */
    final class BasicNodeDescription implements NodeDescription {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final TagObjectType objectType;
        private final DataType dataType;
        private final QualifiedValue value;
        private final boolean hasChildren;
        private final String subTypeId;

        BasicNodeDescription(String name, TagObjectType objectType, DataType dataType, QualifiedValue value,
                             boolean hasChildren) {
            this(name, objectType, dataType, value, hasChildren, null);
        }

        BasicNodeDescription(String name, TagObjectType objectType, DataType dataType, QualifiedValue value,
                             boolean hasChildren, String subTypeId) {
            this.subTypeId = subTypeId;
            this.name = name;
            this.objectType = objectType;
            this.dataType = dataType;
            this.value = value;
            this.hasChildren = hasChildren;
        }

        public String getName() {
            return name;
        }

        public TagObjectType getObjectType() {
            return objectType;
        }

        public DataType getDataType() {
            return dataType;
        }

        public QualifiedValue getCurrentValue() {
            return value;
        }

        public boolean hasChildren() {
            return hasChildren;
        }

        @Override
        public String getSubTypeId() {
            return subTypeId;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

// Stand-in for the host platform: the type of a tag: a scalar data type, or a user defined type
// (UDT) named by the path of its definition.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.Serializable;
import java.util.Objects;

public class DataTypeEx implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean udt;
    private DataType scalarType;
    private TagPath udtParentType;

    public DataTypeEx(DataType scalarType) {
        this.udt = false;
        this.scalarType = scalarType;
    }

    public DataTypeEx(TagPath udtParentType) {
        this.udt = true;
        this.udtParentType = udtParentType;
    }

    /**
     * The type of a browsed node: a UDT instance is of its definition's type (in the node's
     * source), any other node of its data type.
     */
    public DataTypeEx(NodeBrowseInfo node) {
        this.udt = node.getObjectType() == TagObjectType.UdtInstance;
        if (udt) {
            this.udtParentType = node.getSubTypeId() == null ? null
                    : TagPathParser.parseSafe(node.getFullPath().getSource(), node.getSubTypeId());
        } else {
            this.scalarType = node.getDataType();
        }
    }

    public boolean isUDTType() {
        return udt;
    }

    public DataType getScalarType() {
        return scalarType;
    }

    public void setScalarType(DataType scalarType) {
        this.scalarType = scalarType;
    }

    public TagPath getUDTParentType() {
        return udtParentType;
    }

    public void setUDTParentType(TagPath udtParentType) {
        this.udtParentType = udtParentType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataTypeEx)) {
            return false;
        }
        DataTypeEx other = (DataTypeEx) o;
        return udt == other.udt && scalarType == other.scalarType && Objects.equals(udtParentType, other.udtParentType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(udt, scalarType, udtParentType);
    }

    @Override
    public String toString() {
        return udt ? "UDT " + (udtParentType == null ? "" : udtParentType.toStringFull()) : String.valueOf(scalarType);
    }
}

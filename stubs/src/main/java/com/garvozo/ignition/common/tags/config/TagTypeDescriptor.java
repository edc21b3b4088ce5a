// Stand-in for the host platform: a kind of tag a tag provider can hold (a folder, a memory tag,
// a client tag...), by name.
package com.garvozo.ignition.common.tags.config;

import java.io.Serializable;
import java.util.Objects;

public class TagTypeDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TagTypeDescriptor FOLDER = new TagTypeDescriptor("Folder");
    /** UDT definitions and instances. */
    public static final TagTypeDescriptor UDT_TYPE = new TagTypeDescriptor("UdtType");

    private final String name;

    public TagTypeDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagTypeDescriptor && Objects.equals(name, ((TagTypeDescriptor) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

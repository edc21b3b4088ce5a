// Stand-in for the host platform: the kinds of node in a tag tree.
package com.garvozo.ignition.common.tags.config.types;

public enum TagObjectType {
    Provider, Folder, AtomicTag, UdtInstance, UdtType, Property;

    /** Whether nodes of this kind hold other nodes. */
    public boolean isContainer() {
        return this == Provider || this == Folder || this == UdtInstance || this == UdtType;
    }
}

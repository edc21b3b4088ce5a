// Stand-in for the host platform: the kinds of tags in the older tag model.
package com.garvozo.ignition.common.sqltags.model.types;

public enum TagType {
    Folder, Client, FPMIClient, OPC, DB, UDT_DEF, UDT_INST;

    /** The kind of node of the newer tag model. */
    public com.garvozo.ignition.common.tags.config.types.TagObjectType toTagObjectType() {
        return switch (this) {
            case Folder -> com.garvozo.ignition.common.tags.config.types.TagObjectType.Folder;
            case UDT_DEF -> com.garvozo.ignition.common.tags.config.types.TagObjectType.UdtType;
            case UDT_INST -> com.garvozo.ignition.common.tags.config.types.TagObjectType.UdtInstance;
            default -> com.garvozo.ignition.common.tags.config.types.TagObjectType.AtomicTag;
        };
    }
}

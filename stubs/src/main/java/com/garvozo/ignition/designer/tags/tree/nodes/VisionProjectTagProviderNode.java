// Stand-in for the host platform: the tag browser node of a project's client tag provider, and the
// tag type of client tags.
package com.garvozo.ignition.designer.tags.tree.nodes;

import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;

public class VisionProjectTagProviderNode {
    public static final TagTypeDescriptor CLIENT_TAG_TYPE = new TagTypeDescriptor("ClientTag");
}

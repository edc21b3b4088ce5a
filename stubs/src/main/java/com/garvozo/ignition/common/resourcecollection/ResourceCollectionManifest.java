// Stand-in for the host platform: the manifest of a resource collection (project): title,
// description, parent and flags.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;

public record ResourceCollectionManifest(String title, String description, String parent, boolean enabled,
                                         boolean inheritable) implements Serializable {
}

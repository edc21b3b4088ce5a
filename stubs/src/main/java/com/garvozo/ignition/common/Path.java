// Stand-in for the host platform: a path of string components.
package com.garvozo.ignition.common;

public interface Path {
    int getPathLength();

    String getPathComponent(int index);

    /** The last component, or null for an empty path. */
    String getLastPathComponent();
}

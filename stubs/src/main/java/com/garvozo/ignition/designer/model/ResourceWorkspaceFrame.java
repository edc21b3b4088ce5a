// Stand-in for the host platform: a dockable frame that belongs to a resource workspace; the
// designer shows it while that workspace is active.
package com.garvozo.ignition.designer.model;

public interface ResourceWorkspaceFrame {
    /** Whether the frame shows when its workspace is first shown. */
    boolean isInitiallyVisible();
}

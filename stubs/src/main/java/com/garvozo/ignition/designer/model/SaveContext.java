// Stand-in for the host platform: the state of a project save that modules report progress to.
package com.garvozo.ignition.designer.model;

public interface SaveContext {
    /** The module's progress, 0 to 1. */
    void setProgress(float progress);

    /** Stops the save with the error. */
    void abort(Exception cause);
}

// Stand-in for the host platform: the progress listener of a task that the user may cancel.
package com.garvozo.ignition.common.gui.progress;

public interface TaskProgressListener extends ProgressListener {
    boolean isCanceled();
}

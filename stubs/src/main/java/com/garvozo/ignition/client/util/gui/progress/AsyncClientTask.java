// Stand-in for the host platform: a task the client runs in the background with a progress
// listener.
package com.garvozo.ignition.client.util.gui.progress;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

public interface AsyncClientTask {
    String getTaskTitle();

    void run(TaskProgressListener progressListener) throws Exception;

    default boolean canCancel() {
        return false;
    }
}

// Stand-in for the host platform: told of the progress of a task: a note, a progress value out of
// a maximum, or indeterminate.
package com.garvozo.ignition.common.gui.progress;

public interface ProgressListener {
    void setNote(String note);

    void setProgress(int progress);

    void setProgressMax(int max);

    void setIndeterminate(boolean indeterminate);
}

// Stand-in for the host platform: a task progress listener that keeps the progress but shows
// nothing; it is never canceled.
package com.garvozo.ignition.common.gui.progress;

public class DummyTaskProgressListener implements TaskProgressListener {
    private volatile String note;
    private volatile int progress;
    private volatile int max = 100;
    private volatile boolean indeterminate;

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgressMax(int max) {
        this.max = max;
    }

    public int getProgressMax() {
        return max;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}

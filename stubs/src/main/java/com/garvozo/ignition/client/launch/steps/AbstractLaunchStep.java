// Stand-in for the host platform: a launch step that keeps its message and progress (0-100)
// and tells its listeners of changes; its messages are bundle keys.
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Image;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public abstract class AbstractLaunchStep implements LaunchStep {
    /** An action run while holding the launch context's lock. */
    public interface LockedAction<T> {
        T run() throws Exception;
    }

    private final List<StepListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String message;
    private volatile boolean indeterminate = true;
    private volatile int progress;

    /** Runs the action while no other step of this launch context runs a locked action. */
    public static <T> T runLockedAction(LaunchContext context, LaunchStep step, LockedAction<T> action) throws Exception {
        synchronized (context) {
            return action.run();
        }
    }

    @Override
    public Image getIcon() {
        return null;
    }

    /** The text of a bundle key (the key itself when no bundle has it). */
    protected String getString(String key) {
        return BundleUtil.get().getStringLenient(key);
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
        fire();
    }

    @Override
    public void setMessagef(String key, Object... args) {
        String s = getString(key);
        setMessage(args == null || args.length == 0 ? s : String.format(s, args));
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        fire();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        fire();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void log(String format, Object... args) {
        Logger.getLogger(getClass()).info(args == null || args.length == 0 ? format : String.format(format, args));
    }

    @Override
    public void addStepListener(StepListener listener) {
        listeners.add(listener);
    }

    private void fire() {
        for (StepListener l : listeners) {
            l.stepChanged(this);
        }
    }
}

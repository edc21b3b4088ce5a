// Stand-in for the host platform: one step of a launch, shown on the splash panel with its
// message and progress.
package com.garvozo.ignition.client.launch;

import java.awt.Image;

public interface LaunchStep {
    String getDescription();

    Image getIcon();

    void run() throws Exception;

    void setMessage(String message);

    /** Sets the message of a bundle key, formatted with the args. */
    void setMessagef(String key, Object... args);

    void setIndeterminate(boolean indeterminate);

    void setProgress(int progress);

    void log(String format, Object... args);

    void addStepListener(StepListener listener);

    /** Told when a step's message or progress changes. */
    interface StepListener {
        void stepChanged(LaunchStep step);
    }
}

// Stand-in for the host platform: runs launch steps one after the other, showing each on the
// splash panel; the first failing step stops the run and is handed to handleError. The handlers
// (handleError, stepsFinished) run on the event thread, as the host calls them.
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.splash.SplashPanel;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractStepRunner implements Runnable {
    private final List<LaunchStep> steps;
    private final SplashPanel splash;

    public AbstractStepRunner(List<LaunchStep> steps, SplashPanel splash) {
        this.steps = new ArrayList<>(steps);
        this.splash = splash;
    }

    @Override
    public void run() {
        for (LaunchStep step : steps) {
            if (splash != null) {
                splash.setCurrentStep(step);
            }
            try {
                step.run();
            } catch (Throwable t) {
                EventQueue.invokeLater(() -> handleError(step, t));
                return;
            }
        }
        EventQueue.invokeLater(this::stepsFinished);
    }

    protected abstract void handleError(LaunchStep step, Throwable ex);

    protected abstract void stepsFinished();
}

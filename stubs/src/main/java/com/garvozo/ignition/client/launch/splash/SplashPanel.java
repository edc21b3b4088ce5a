// Stand-in for the host platform: the panel that shows the steps of a launch, the current one
// with its message and a progress bar.
package com.garvozo.ignition.client.launch.splash;

import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class SplashPanel extends JPanel {
    private final JPanel stepList = new JPanel(new GridLayout(0, 1));
    private final JLabel message = new JLabel(" ");
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final List<LaunchStep> steps = new ArrayList<>();

    public SplashPanel() {
        super(new BorderLayout());
        add(stepList, BorderLayout.NORTH);
        add(message, BorderLayout.CENTER);
        add(progress, BorderLayout.SOUTH);
    }

    public void init(List<LaunchStep> steps) {
        this.steps.clear();
        this.steps.addAll(steps);
        stepList.removeAll();
        for (LaunchStep s : steps) {
            stepList.add(new JLabel(s.getDescription()));
            s.addStepListener(this::show);
        }
        revalidate();
    }

    public List<LaunchStep> getSteps() {
        return steps;
    }

    /** Shows the step as the current one. */
    public void setCurrentStep(LaunchStep step) {
        show(step);
    }

    private void show(LaunchStep step) {
        SwingUtilities.invokeLater(() -> {
            if (step instanceof AbstractLaunchStep a) {
                message.setText(a.getMessage() == null ? step.getDescription() : a.getMessage());
                progress.setIndeterminate(a.isIndeterminate());
                progress.setValue(a.getProgress());
            } else {
                message.setText(step.getDescription());
            }
        });
    }
}

// Stand-in for the host platform: the polling options of a query binding: polling off, relative
// to the client's update base, or at an absolute rate; plus the "serializable dataset" choice.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.PollingRate;

import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Three radio buttons pick the polling mode, a millisecond spinner the rate, and a check box the
 * serializable flag. Choosing a button or changing the spinner fires pollingMode or rate property
 * changes; the spinner is disabled while polling is off, the starting mode.
 */
public class RateOptionsPanel extends JPanel {
    public static final int MODE_RELATIVE = 0;
    public static final int MODE_ABSOLUTE = 1;
    public static final int MODE_OFF = 2;

    private final JRadioButton off = new JRadioButton("Polling Off");
    private final JRadioButton relative = new JRadioButton("Relative");
    private final JRadioButton absolute = new JRadioButton("Absolute");
    private final JSpinner rate = new JSpinner(new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 100));
    private final JCheckBox serializable = new JCheckBox("Serializable Dataset");

    public RateOptionsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ButtonGroup group = new ButtonGroup();
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JRadioButton b : new JRadioButton[]{off, relative, absolute}) {
            group.add(b);
            row.add(b);
            b.addActionListener(e -> {
                updateEnabled();
                firePropertyChange("pollingMode", null, getPollingMode());
            });
        }
        row.add(rate);
        row.add(new JLabel("ms"));
        add(row);
        add(serializable);
        rate.addChangeListener(e -> firePropertyChange("rate", null, getRate()));
        setPollingMode(MODE_OFF);
    }

    private void updateEnabled() {
        rate.setEnabled(!off.isSelected());
    }

    public int getPollingMode() {
        if (absolute.isSelected()) {
            return MODE_ABSOLUTE;
        }
        return relative.isSelected() ? MODE_RELATIVE : MODE_OFF;
    }

    public void setPollingMode(int mode) {
        (mode == MODE_ABSOLUTE ? absolute : mode == MODE_RELATIVE ? relative : off).setSelected(true);
        updateEnabled();
    }

    public int getRate() {
        return (Integer) rate.getValue();
    }

    public void setRate(int value) {
        rate.setValue(value);
    }

    public PollingRate getPollingRate() {
        return new PollingRate(getPollingMode(), getRate());
    }

    public boolean isSerializableDataset() {
        return serializable.isSelected();
    }

    public void setSerializableDataset(boolean b) {
        serializable.setSelected(b);
    }
}

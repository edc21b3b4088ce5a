// Stand-in for the host platform: a small busy indicator (an indeterminate progress bar).
package com.garvozo.ignition.client.launch;

import java.awt.Color;

import javax.swing.JProgressBar;

public class IndeterminateIndicator extends JProgressBar {
    public IndeterminateIndicator() {
        setIndeterminate(true);
    }

    /** An indicator drawn in the color. */
    public IndeterminateIndicator(Color color) {
        this();
        setForeground(color);
    }
}

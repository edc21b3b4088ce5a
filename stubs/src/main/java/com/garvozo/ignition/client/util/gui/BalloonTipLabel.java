// Stand-in for the host platform: a small info icon label whose tooltip (a balloon) shows the text.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class BalloonTipLabel extends JLabel {
    public BalloonTipLabel(String tip) {
        this(tip, 0);
    }

    /** The tip, and where the balloon points (a SwingConstants-like direction; 0 for the default). */
    public BalloonTipLabel(String tip, int orientation) {
        super(UIManager.getIcon("OptionPane.informationIcon"));
        setToolTipText(tip);
    }
}

// Stand-in for the host platform: the panel shown while the client has lost its gateway: a
// message with the seconds since the connection was lost, and the buttons given.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.launch.LaunchContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class ReconnectPanel extends JPanel {
    private final JLabel message = new JLabel("", SwingConstants.CENTER);
    private final Timer timer;
    private long since;

    public ReconnectPanel(LaunchContext context, JButton[] buttons) {
        super(new BorderLayout(8, 8));
        add(message, BorderLayout.CENTER);
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.CENTER));
        for (JButton b : buttons) {
            bar.add(b);
        }
        add(bar, BorderLayout.SOUTH);
        timer = new Timer(1000, e -> update());
        clear();
    }

    private void update() {
        long secs = (System.currentTimeMillis() - since) / 1000;
        message.setText("Gateway connection lost. Reconnecting... (" + secs + "s)");
    }

    /** Starts counting from now. */
    public void start() {
        since = System.currentTimeMillis();
        update();
        timer.start();
    }

    /** Stops counting. */
    public void clear() {
        timer.stop();
        message.setText("Gateway connection lost. Reconnecting...");
    }
}

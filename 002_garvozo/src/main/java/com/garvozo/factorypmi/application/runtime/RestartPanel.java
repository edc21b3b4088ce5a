/*
 * Final panel that counts down and then restarts the client launch with the stored gateway
 * addresses, project name and parameter bytes; its button restarts at once. A Swing timer started
 * in the constructor ticks once per second, decrements count, redraws the label from
 * createMessage() and calls doRestart() when count reaches zero. doRestart() stops the timer
 * before asking the launch parent to restart, so no further ticks follow.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchParent;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class RestartPanel extends AbstractFinalPanel {

    /**
     * Seconds left. The tick restarts only when this is exactly 0, e.g. ten ticks after it was
     * last set to 10.
     */
    int count = 10;

    Timer timer;

    JLabel label;

    LaunchParent launchParent;
    String projectName;
    List<GatewayAddress> addresses;
    byte[] param;

    public RestartPanel(LaunchParent launchParent, String projectName,
                        List<GatewayAddress> addresses, byte[] param) {
        this.launchParent = launchParent;
        this.projectName = projectName;
        this.addresses = addresses;
        this.param = param;

        // Writes to label, which createContent assigns. Swing timers fire on the event thread, so
        // the tick and the UI share that thread.
        timer = new Timer(1000, e -> {
            count--;
            label.setText(createMessage());
            if (count == 0) {
                doRestart();
            }
        });
        timer.start();

    }

    @Override
    protected JComponent createContent() {
        // Rebuilding the content starts the countdown again at 10 without restarting the timer.
        count = 10;

        JPanel panel = new JPanel(new MigLayout("align 50% 50%,wrap 1"));
        panel.setOpaque(false);

        label = new AntialiasLabel(createMessage());

        JButton button = new JButton(BundleUtil.get().getStringLenient("fpmi.RestartPanel.Button"));
        button.setOpaque(false);

        button.addActionListener(e -> doRestart());

        panel.add(label);
        panel.add(button, "gaptop 20px, ax 50%");

        return panel;
    }

    private String createMessage() {
        StringBuilder info = new StringBuilder();
        info.append("<html><head><style type=\"text/css\">");
        info.append("body {font-family:sans-serif; font-weight: normal;}\n");
        info.append("p {font-size: 14pt;}\n");
        info.append("h1 {font-size: 26pt; margin-bottom: 10pt; font-weight: normal;}\n");
        info.append("</style></head>");

        info.append("<body>");
        info.append("<h1>").append(BundleUtil.get().getStringLenient("fpmi.RestartPanel.Header")).append("</h1>");
        // The message is formatted with the current count, e.g. 7 after three ticks.
        info.append("<p>").append(BundleUtil.get().getStringLenient("fpmi.RestartPanel.Message", new Object[]{count}));
        return info.toString();
    }

    private void doRestart() {
        // Stopping first means a button press also ends the countdown, so the timer cannot request
        // a second restart.
        timer.stop();
        launchParent.restart(addresses, projectName, ApplicationScope.toCode(4), param);
    }
}

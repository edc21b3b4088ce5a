// Stand-in for the host platform: the designer's status bar: a message, extra displays at its
// right, and a secondary progress bar.
package com.garvozo.ignition.designer.model;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class StatusBar extends JPanel {
    private final JLabel message = new JLabel(" ");
    private final JPanel displays = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    private final JProgressBar progress = new JProgressBar(0, 100);
    private boolean sticky;

    public StatusBar() {
        super(new BorderLayout());
        add(message, BorderLayout.CENTER);
        progress.setVisible(false);
        displays.add(progress);
        add(displays, BorderLayout.EAST);
    }

    public void setMessage(String text) {
        setMessage(text, false);
    }

    /** @param sticky whether the message stays until replaced (else it may be cleared) */
    public void setMessage(String text, boolean sticky) {
        this.sticky = sticky;
        message.setText(text == null || text.isEmpty() ? " " : text);
    }

    public String getMessage() {
        return message.getText().trim();
    }

    public boolean isMessageSticky() {
        return sticky;
    }

    public void clearMessage() {
        setMessage("");
    }

    public void addDisplay(Component c) {
        displays.add(c);
        displays.revalidate();
    }

    public void removeDisplay(Component c) {
        displays.remove(c);
        displays.revalidate();
    }

    public void setSecondaryProgressBarVisible(boolean visible) {
        progress.setVisible(visible);
    }

    public void setSecondaryProgressBarValue(int value) {
        progress.setValue(value);
    }
}

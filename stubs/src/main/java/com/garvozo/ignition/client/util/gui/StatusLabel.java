// Stand-in for the host platform: a label that shows a status message with an icon for a while
// and then hides (a duration of 0 or less keeps it).
package com.garvozo.ignition.client.util.gui;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Timer;

public class StatusLabel extends JLabel {
    /**
     * These icons are blank images in this stub; the platform's are visible pictures.
     */
    public static final Icon SUCCESS_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    public static final Icon ERROR_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    public static final Icon ATTENTION_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    public static final Icon LOADING_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    private Timer timer;

    public StatusLabel() {
        setVisible(false);
    }

    public void setStatus(Icon icon, String message, int millis) {
        if (timer != null) {
            timer.stop();
        }
        setIcon(icon);
        setText(message);
        setVisible(true);
        if (millis > 0) {
            timer = new Timer(millis, e -> clearStatus());
            timer.setRepeats(false);
            timer.start();
        }
    }

    public void clearStatus() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        setIcon(null);
        setText("");
        setVisible(false);
    }
}

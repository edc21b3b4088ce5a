// Stand-in for the host platform: a label telling that something is loading, optionally on a
// filled background.
package com.garvozo.ignition.client.util.gui;

import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class LoadingLabel extends JLabel {
    /** A white that lets what is under the label show through. */
    /** The (blank placeholder) icon shown while loading. */
    public static final javax.swing.Icon LOADING_GIF =
        new javax.swing.ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB));
    public static final java.awt.Color SEMI_TRANSPARENT = new java.awt.Color(255, 255, 255, 180);

    private boolean fillBackground = true;

    public LoadingLabel() {
        super("Loading...", SwingConstants.CENTER);
    }

    public boolean isFillBackground() {
        return fillBackground;
    }

    public void setFillBackground(boolean fillBackground) {
        this.fillBackground = fillBackground;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (fillBackground) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }
}

// Stand-in for the host platform: a spinning "busy" icon; it turns while started, repainting the
// components it is shown on.
package com.garvozo.ignition.client.util.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

public class LoadingIcon implements Icon {
    private static final int SIZE = 24;
    private final Timer timer = new Timer(80, e -> tick());
    private final Set<Component> shownOn = Collections.newSetFromMap(new WeakHashMap<>());
    private int angle;

    private void tick() {
        angle = (angle + 30) % 360;
        for (Component c : shownOn) {
            c.repaint();
        }
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (c != null) {
            shownOn.add(c);
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(3f));
        g2.setColor(Color.GRAY);
        g2.drawArc(x + 2, y + 2, SIZE - 4, SIZE - 4, angle, 270);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }

    /** A loading icon for use from code not on the event thread. */
    public static class Unsafe extends LoadingIcon {
    }
}

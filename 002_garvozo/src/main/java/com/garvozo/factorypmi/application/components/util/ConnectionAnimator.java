package com.garvozo.factorypmi.application.components.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Paints a spinning ring of dots in the middle of a component while a connection is being made.
 * While animating, a timer advances the spinner and repaints the component.
 */
public class ConnectionAnimator {

    private static final int DOTS = 8;
    /**
     * Each of the 8 steps lasts 100 ms, so one turn of the ring takes 800 ms.
     */
    private static final int DELAY = 100;

    private final JComponent component;
    private final Timer timer;
    private boolean animating = false;
    private int step = 0;
    private Rectangle area = null;

    public ConnectionAnimator(JComponent component) {
        this.component = component;
        // The Swing timer runs on the event dispatch thread, the same thread that paints, so step
        // is read and written there.
        this.timer = new Timer(DELAY, e -> {
            step = (step + 1) % DOTS;
            this.component.repaint();
        });
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Starts or stops the spinner; stopping repaints the component once so the spinner is cleared.
     */
    public void setAnimating(boolean animating) {
        // Repeating the current state does nothing: the timer is not restarted and the spinner
        // does not jump back to its first dot.
        if (this.animating == animating) {
            return;
        }
        this.animating = animating;
        if (animating) {
            step = 0;
            timer.start();
        } else {
            timer.stop();
        }
        component.repaint();
    }

    /**
     * Draws the spinner over the component's inner area; does nothing when not animating.
     */
    public void paintAnimation(Graphics2D g) {
        if (!animating) {
            return;
        }
        // Reuses one rectangle instead of allocating one on every paint.
        area = SwingUtilities.calculateInnerArea(component, area);
        // The ring sits just below the centre so it does not cover a centred status message.
        int size = Math.min(24, Math.min(area.width, area.height) / 3);
        if (size < 6) {
            return;
        }
        double cx = area.x + area.width / 2.0;
        double cy = area.y + area.height / 2.0 + size + 4;
        double radius = size / 2.0;
        // The dot diameter is a fifth of the ring size but at least 2 px; size 20 gives 4 px dots.
        double dot = Math.max(2.0, size / 5.0);

        // The graphics belongs to the component's painting, so the old color and antialias hint
        // are put back afterwards.
        Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Color oldColor = g.getColor();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color base = component.getForeground() == null ? Color.WHITE : component.getForeground();
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            // The dot at the current step is opaque and the ones behind it fade out.
            int age = (step - i + DOTS) % DOTS;
            int alpha = Math.max(40, 255 - age * (215 / DOTS));
            g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
            double x = cx + Math.cos(angle) * radius - dot / 2;
            double y = cy + Math.sin(angle) * radius - dot / 2;
            g.fill(new Ellipse2D.Double(x, y, dot, dot));
        }
        g.setColor(oldColor);
        if (oldAA != null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
        }
    }
}

package com.garvozo.factorypmi.application.runtime;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * A panel laid over the client (in its glass pane): the lock screen, the project update and the
 * reconnect panes. It shades what is beneath it; when obscuring, the shade is fully opaque so that
 * nothing beneath can be seen. With a mouse event consumer added, clicks do not reach the
 * components beneath.
 */
public abstract class AbstractOverlayPanel extends JPanel {
    /**
     * Alpha 128 of 255 darkens what is beneath by about half.
     */
    private static final Color SHADE = new Color(0, 0, 0, 128);
    /**
     * No alpha given, so fully opaque: nothing beneath shows through.
     */
    private static final Color OBSCURE = new Color(64, 64, 64);

    private boolean obscure = false;

    protected AbstractOverlayPanel() {
        // Not opaque, so Swing paints what lies beneath first and paintComponent's fill is the
        // only background drawn.
        setOpaque(false);
    }

    public boolean isObscure() {
        return obscure;
    }

    public void setObscure(boolean obscure) {
        this.obscure = obscure;
        // Repaint so the new shade shows at once.
        repaint();
    }

    /** Consumes the mouse events over this panel, so the components beneath it get none. */
    protected void addMouseEventConsumer() {
        // The adapter consumes only click, press and release; for motion and wheel events, being
        // registered as a listener makes this panel their target.
        MouseAdapter consumer = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                e.consume();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                e.consume();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                e.consume();
            }
        };
        addMouseListener(consumer);
        addMouseMotionListener(consumer);
        addMouseWheelListener(consumer);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Filled before super.paintComponent, which paints no background for a non-opaque panel
        // and so leaves the shade.
        g.setColor(obscure ? OBSCURE : SHADE);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}

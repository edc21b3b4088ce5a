// Stand-in for the host platform: a button that draws its text antialiased; optionally with its
// own background colors (normal, hover, pressed).
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

public class AntialiasButton extends JButton {
    private final Color background;
    private final Color hover;
    private final Color pressed;

    public AntialiasButton(String text) {
        this(text, null, null, null);
    }

    public AntialiasButton(String text, Color background, Color hover, Color pressed) {
        super(text);
        this.background = background;
        this.hover = hover;
        this.pressed = pressed;
        if (background != null) {
            setBackground(background);
            setContentAreaFilled(false);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (background != null && isOpaque()) {
            Color c = getModel().isPressed() && pressed != null ? pressed
                : getModel().isRollover() && hover != null ? hover : background;
            g2.setColor(c);
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }
}

/*
 * Draws a gray cross as the icon of a ClickableIconButton with 3 pixels of padding, and hands each
 * completed click to the subclass's doClose. A mouse listener keeps a hover flag, and the icon
 * reads it along with the inherited press flag whenever it paints.
 */
package com.garvozo.factorypmi.application.components.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A small "x" button that calls doClose when clicked. The cross darkens while the mouse is over it.
 */
public abstract class CloseButton extends ClickableIconButton {

    /**
     * Set by the enter/exit listener below and read only while CrossIcon paints.
     */
    private boolean hover = false;

    public CloseButton() {
        super(null, 3);
        setIcon(new CrossIcon(10));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addActionListener(e -> doClose());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hover = true;
                // The cross's color is chosen only during painting, so a repaint is what makes a
                // hover change show.
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hover = false;
                repaint();
            }
        });
    }

    /**
     * Called when the button is clicked.
     */
    protected abstract void doClose();

    /**
     * Non-static so it can read the enclosing button's hover and press fields.
     */
    private class CrossIcon implements Icon {
        private final int size;

        CrossIcon(int size) {
            this.size = size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws on a copy so its hint, color and stroke do not carry over to the caller's
            // graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(hover || press ? Color.DARK_GRAY : Color.GRAY);
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Ends sit 1 pixel inside the box so the round caps of the 2-pixel stroke stay within
            // it: with size 10 a line runs from x+1 to x+9.
            g2.drawLine(x + 1, y + 1, x + size - 1, y + size - 1);
            g2.drawLine(x + size - 1, y + 1, x + 1, y + size - 1);
            g2.dispose();
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }
    }
}

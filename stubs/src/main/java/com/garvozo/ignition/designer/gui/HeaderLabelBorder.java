// Stand-in for the host platform: a border with a bold header text above the component.
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Reserves the bold font's height plus four pixels on top, where it draws the text over a line.
 */
public class HeaderLabelBorder extends AbstractBorder {
    private final String text;

    public HeaderLabelBorder(String text) {
        this.text = text;
    }

    private Font font(Component c) {
        Font f = c.getFont() != null ? c.getFont() : UIManager.getFont("Label.font");
        return f.deriveFont(Font.BOLD);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        FontMetrics fm = c.getFontMetrics(font(c));
        insets.set(fm.getHeight() + 4, 0, 0, 0);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setFont(font(c));
        g.setColor(c.getForeground());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, x + 2, y + fm.getAscent() + 1);
        g.drawLine(x, y + fm.getHeight() + 2, x + width - 1, y + fm.getHeight() + 2);
    }

    public String getText() {
        return text;
    }
}

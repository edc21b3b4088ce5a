// Stand-in for the host platform: the border of a raised push button (the look-and-feel's button
// border, or a raised bevel when it has none).
package com.garvozo.ignition.common.gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

public class ButtonBorder extends AbstractBorder {
    private final Border delegate;

    public ButtonBorder() {
        Border b = UIManager.getBorder("Button.border");
        delegate = b != null ? b : BorderFactory.createRaisedBevelBorder();
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        delegate.paintBorder(c, g, x, y, width, height);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return delegate.getBorderInsets(c);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        Insets i = delegate.getBorderInsets(c);
        insets.set(i.top, i.left, i.bottom, i.right);
        return insets;
    }
}

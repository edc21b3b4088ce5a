// Stand-in for the host platform: a label that draws its text antialiased.
package com.garvozo.ignition.client.util.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

public class AntialiasLabel extends JLabel {
    public AntialiasLabel() {
        super();
    }

    public AntialiasLabel(String text) {
        super(text);
    }

    public AntialiasLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public AntialiasLabel(Icon icon) {
        super(icon);
    }

    @Override
    protected void paintComponent(Graphics g) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paintComponent(g);
    }
}

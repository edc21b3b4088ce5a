// Stand-in for the host platform: a button drawn as a link: plain text without border, in one
// colour while the mouse is up and another while it is down.
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;

public class LinkButton extends JButton {
    private Color mouseUpColor = new Color(0, 0, 238);
    private Color mouseDownColor = new Color(85, 26, 139);

    public LinkButton() {
        init();
    }

    public LinkButton(String text) {
        super(text);
        init();
    }

    public LinkButton(Action action) {
        super(action);
        init();
    }

    private void init() {
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setForeground(mouseUpColor);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setForeground(mouseDownColor);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                setForeground(mouseUpColor);
            }
        });
    }

    public Color getMouseUpColor() {
        return mouseUpColor;
    }

    public void setMouseUpColor(Color mouseUpColor) {
        this.mouseUpColor = mouseUpColor;
        setForeground(mouseUpColor);
    }

    public Color getMouseDownColor() {
        return mouseDownColor;
    }

    public void setMouseDownColor(Color mouseDownColor) {
        this.mouseDownColor = mouseDownColor;
    }
}

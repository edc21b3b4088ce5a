// Stand-in for the host platform: a flat toolbar button showing its action's icon only.
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.BasicStroke;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class JideToolbarButton extends JideButton {
    /** A plus sign. */
    public static final Icon ADD_ICON = new SignIcon(true);
    /** A minus sign. */
    public static final Icon DELETE_ICON = new SignIcon(false);

    public JideToolbarButton(Action action) {
        super(action);
        if (getIcon() != null) {
            setText(null);
        }
        Object tip = action.getValue(Action.SHORT_DESCRIPTION);
        setToolTipText(tip != null ? tip.toString() : (String) action.getValue(Action.NAME));
        setFocusable(false);
    }

    /** A vertical toolbar with a button for each action. */
    public static JComponent newVerticalToolbar(Action[] actions) {
        JToolBar bar = new JToolBar(JToolBar.VERTICAL);
        bar.setFloatable(false);
        for (Action a : actions) {
            bar.add(new JideToolbarButton(a));
        }
        return bar;
    }

    private static class SignIcon implements Icon {
        private final boolean plus;

        SignIcon(boolean plus) {
            this.plus = plus;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2f));
            g2.setColor(plus ? new Color(0x2E7D32) : new Color(0xC62828));
            g2.drawLine(x + 3, y + 8, x + 13, y + 8);
            if (plus) {
                g2.drawLine(x + 8, y + 3, x + 8, y + 13);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}

// Stand-in for the host platform: shared pieces of the event script nodes of the project browser.
package com.garvozo.ignition.designer.scripteditor.workspace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import com.garvozo.ignition.client.util.gui.tree.Badge;

public class EventScriptNode {

    /** Marks a script that is switched off: a small grey circle, struck through. */
    public static final Badge DISABLED_BADGE = new Badge(new DisabledIcon(), null, "Disabled");

    private static final class DisabledIcon implements Icon {
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.GRAY);
            g2.drawOval(x + 1, y + 1, 8, 8);
            g2.drawLine(x + 2, y + 8, x + 8, y + 2);
            g2.dispose();
        }

        public int getIconWidth() {
            return 10;
        }

        public int getIconHeight() {
            return 10;
        }
    }
}

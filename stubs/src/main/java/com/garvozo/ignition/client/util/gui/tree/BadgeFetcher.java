// Stand-in for the host platform: the designer's tree badges, one per kind, each a small round
// mark in its own colour (ringed in white on selected rows).
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;

public class BadgeFetcher {

    public enum BadgeKeys {
        DB_BINDING(new Color(0x8E44AD), "Bound to the database"),
        PROP_BINDING(new Color(0x2E86C1), "Bound to a property"),
        TAG_BINDING(new Color(0x28B463), "Bound to a tag"),
        OTHER_BINDING(new Color(0x7F8C8D), "Has other bindings"),
        STYLES(new Color(0xF39C12), "Has styles"),
        SCRIPT(new Color(0xC0392B), "Has scripts"),
        SECURITY(new Color(0x34495E), "Has security settings"),
        STARTUP(new Color(0x16A085), "Opens on startup"),
        ABOUT(new Color(0x5D6D7E), "About window"),
        NOTES(new Color(0xD4AC0D), "Has notes"),
        GROUPED(new Color(0x1ABC9C), "Grouped components");

        final Color color;
        final String tooltip;

        BadgeKeys(Color color, String tooltip) {
            this.color = color;
            this.tooltip = tooltip;
        }
    }

    private static final Map<BadgeKeys, Badge> BADGES = new EnumMap<>(BadgeKeys.class);

    public static synchronized Badge getBadge(BadgeKeys key) {
        return BADGES.computeIfAbsent(key,
                k -> new Badge(new DotIcon(k.color, false), new DotIcon(k.color, true), k.tooltip));
    }

    private static class DotIcon implements Icon {
        private static final int SIZE = 8;
        private final Color color;
        private final boolean ringed;

        DotIcon(Color color, boolean ringed) {
            this.color = color;
            this.ringed = ringed;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.fillOval(x, y, SIZE - 1, SIZE - 1);
            if (ringed) {
                g2.setColor(Color.WHITE);
                g2.drawOval(x, y, SIZE - 1, SIZE - 1);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}

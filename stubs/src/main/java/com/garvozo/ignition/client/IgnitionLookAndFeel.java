// Stand-in for the host platform: the client's look and feel: its palette of colors, and the
// adjustments it makes to components (translucent backgrounds, font scaling).
package com.garvozo.ignition.client;

import java.awt.Color;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class IgnitionLookAndFeel {
    private static final Set<String> unscaledFontNames = ConcurrentHashMap.newKeySet();

    /** The palette: grays from Base000 (white) to Base900 (near black), and accent colors. */
    public static class Colors {
        public static final Color Base000 = new Color(0xFFFFFF);
        public static final Color Base100 = new Color(0xF5F5F5);
        public static final Color Base300 = new Color(0xD9D9D9);
        public static final Color Base400 = new Color(0xBFBFBF);
        public static final Color Base500 = new Color(0x8C8C8C);
        public static final Color Base700 = new Color(0x595959);
        public static final Color Base800 = new Color(0x3A3A3A);
        public static final Color Base900 = new Color(0x1F1F1F);
        public static final Color Primary = new Color(0x2B6CB0);
        public static final Color Active = new Color(0x3182CE);
        public static final Color Hover = new Color(0xE2ECF7);
        public static final Color Border = Base400;
        public static final Color ButtonBackground = Base100;
        public static final Color ButtonForeground = Base900;
        public static final Color DisabledForeground = Base500;
        public static final Color IconNegative = new Color(0xC53030);
        public static final Color IconPositive = new Color(0x2F855A);
        public static final Color IconWarning = new Color(0xC05621);
    }

    /**
     * Makes the component paint its background only when the background is an opaque color of its
     * own; a translucent background, or one of the given default colors (which the look and feel
     * draws itself), leaves the component non-opaque so what is behind it shows.
     */
    public static void setAdjustedAlpha(JComponent c, Color... defaultBackgrounds) {
        Color bg = c.getBackground();
        boolean own = bg != null && bg.getAlpha() == 255
            && (defaultBackgrounds == null || !Arrays.asList(defaultBackgrounds).contains(bg));
        c.setOpaque(own);
        if (c instanceof AbstractButton b) {
            b.setContentAreaFilled(own || (bg != null && bg.getAlpha() == 255));
        }
    }

    private static volatile boolean initialized;

    /**
     * Installs the client look and feel (Swing's cross-platform one, with the palette's colors for
     * selections and focus) once; later calls do nothing. Safe without a display.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // keep the current look and feel
        }
        javax.swing.UIManager.put("Table.selectionBackground", Colors.Active);
        javax.swing.UIManager.put("List.selectionBackground", Colors.Active);
        javax.swing.UIManager.put("Tree.selectionBackground", Colors.Active);
        javax.swing.UIManager.put("Button.focus", Colors.Primary);
    }

    /** Sets the opacity of the component and of the components inside it (a tool bar and its buttons). */
    public static void setOpaque(JComponent c, boolean opaque) {
        c.setOpaque(opaque);
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JComponent jc) {
                setOpaque(jc, opaque);
            }
        }
    }

    /** Keeps the font of components of that name at the size set on them (no scaling). */
    public static void disableFontScaling(String componentName) {
        if (componentName != null) {
            unscaledFontNames.add(componentName);
        }
    }
}

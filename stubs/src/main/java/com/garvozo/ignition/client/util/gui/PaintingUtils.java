// Stand-in for the host platform: painting helpers (client.util.gui).
package com.garvozo.ignition.client.util.gui;

public class PaintingUtils {

    /**
     * Parses a comma or space separated dash pattern such as "4,2"; blank gives null (solid).
     * Throws NumberFormatException for a value that is not a number.
     */
    public static float[] parseDashPattern(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) {
            return null;
        }
        String[] parts = pattern.trim().split("[,\\s]+");
        float[] dash = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            dash[i] = Float.parseFloat(parts[i]);
        }
        return dash;
    }

    /**
     * Multiplies each channel of an ARGB pixel by the given factor (0 to 1) of red, green, blue
     * and alpha.
     */
    public static int tint(int argb, float r, float g, float b, float a) {
        int na = Math.round(((argb >>> 24) & 0xFF) * a);
        int nr = Math.round(((argb >> 16) & 0xFF) * r);
        int ng = Math.round(((argb >> 8) & 0xFF) * g);
        int nb = Math.round((argb & 0xFF) * b);
        return (clamp(na) << 24) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** The colour halfway between the two (each channel, alpha too, averaged). */
    public static java.awt.Color blendColors(java.awt.Color a, java.awt.Color b) {
        return new java.awt.Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2,
            (a.getBlue() + b.getBlue()) / 2, (a.getAlpha() + b.getAlpha()) / 2);
    }
}

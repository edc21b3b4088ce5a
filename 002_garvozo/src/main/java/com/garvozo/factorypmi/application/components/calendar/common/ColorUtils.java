/*
 * Converts java.awt colors to hue, saturation and lightness values and back, so callers can shift
 * a color's lightness or saturation and rebuild an RGB color. rgbToHsl yields hue in degrees and
 * saturation and lightness in percent, and keeps the alpha; hslToRgb accepts the same scale and
 * uses hueToRgb to compute each channel.
 */
package com.garvozo.factorypmi.application.components.calendar.common;

import java.awt.Color;

/**
 * Conversions between RGB colors and {@link HSL}, used by the calendar event boxes to derive darker
 * outlines and gradient shades from an event's color.
 */
public class ColorUtils {

    private ColorUtils() {
    }

    public static HSL rgbToHsl(Color color) {
        float r = color.getRed() / 255f;
        float g = color.getGreen() / 255f;
        float b = color.getBlue() / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2f;
        float h = 0f;
        float s = 0f;
        if (max != min) {
            float d = max - min;
            // Saturation is the channel spread relative to how far the lightness sits from black
            // or white; grays skip this block and keep hue and saturation at 0.
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
            if (max == r) {
                // Adding 6 keeps the hue positive: for (255, 0, 128), (0 - 0.502) / 1 + 6 gives
                // 5.498, which becomes about 330 degrees.
                h = (g - b) / d + (g < b ? 6f : 0f);
            } else if (max == g) {
                h = (b - r) / d + 2f;
            } else {
                h = (r - g) / d + 4f;
            }
            h *= 60f;
        }
        return new HSL(h, s * 100f, l * 100f, color.getAlpha());
    }

    /**
     * Saturation and lightness outside 0-100 are clamped; the hue wraps around the circle.
     */
    public static Color hslToRgb(HSL hsl) {
        // A hue of -30 becomes 330 here and then 0.9167 of a turn.
        float h = ((hsl.getHue() % 360f) + 360f) % 360f / 360f;
        float s = clamp(hsl.getSaturation()) / 100f;
        float l = clamp(hsl.getLightness()) / 100f;
        float r, g, b;
        if (s == 0f) {
            r = g = b = l;
        } else {
            float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
            float p = 2f * l - q;
            // Red and blue sample the hue a third of a turn on either side of green.
            r = hueToRgb(p, q, h + 1f / 3f);
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - 1f / 3f);
        }
        return new Color(Math.round(r * 255f), Math.round(g * 255f), Math.round(b * 255f),
                Math.max(0, Math.min(255, hsl.getAlpha())));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(100f, v));
    }

    /**
     * A single wrap of t into 0-1 suffices because callers offset it by at most a third of a turn.
     */
    private static float hueToRgb(float p, float q, float t) {
        if (t < 0f) {
            t += 1f;
        }
        if (t > 1f) {
            t -= 1f;
        }
        if (t < 1f / 6f) {
            return p + (q - p) * 6f * t;
        }
        if (t < 1f / 2f) {
            return q;
        }
        if (t < 2f / 3f) {
            return p + (q - p) * (2f / 3f - t) * 6f;
        }
        return p;
    }
}

package com.garvozo.factorypmi.application.components.calendar.common;

/**
 * A color in hue (0-360 degrees), saturation (0-100) and lightness (0-100), plus the alpha (0-255)
 * of the RGB color it came from. Values may be pushed out of range by arithmetic; ColorUtils clamps
 * them when converting back.
 */
public class HSL {
    /**
     * The setters don't check ranges. Out-of-range values are only clamped when
     * ColorUtils.hslToRgb converts them back.
     */
    private float hue;
    private float saturation;
    private float lightness;
    /**
     * Opaque unless the four-argument constructor sets it.
     */
    private int alpha = 255;

    public HSL(float hue, float saturation, float lightness) {
        this.hue = hue;
        this.saturation = saturation;
        this.lightness = lightness;
    }

    public HSL(float hue, float saturation, float lightness, int alpha) {
        this(hue, saturation, lightness);
        this.alpha = alpha;
    }

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getLightness() {
        return lightness;
    }

    public void setLightness(float lightness) {
        this.lightness = lightness;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public String toString() {
        // Alpha is not included.
        return "HSL(" + hue + ", " + saturation + ", " + lightness + ")";
    }
}

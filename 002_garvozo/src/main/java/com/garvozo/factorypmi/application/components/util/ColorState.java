package com.garvozo.factorypmi.application.components.util;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * A color with optional blinking: the main color, and when blinking the color it alternates with
 * and the blink rate in milliseconds.
 */
public class ColorState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The defaults are steady white. If blinking is switched on, it alternates with gray every 500
     * ms.
     */
    private Color mainColor = Color.white;
    private Color blinkColor = Color.gray;
    private boolean blink = false;
    private int blinkRate = 500;

    public ColorState() {
    }

    public ColorState(Color mainColor) {
        this.mainColor = mainColor;
    }

    public ColorState(Color mainColor, Color blinkColor, boolean blink, int blinkRate) {
        this.mainColor = mainColor;
        this.blinkColor = blinkColor;
        this.blink = blink;
        this.blinkRate = blinkRate;
    }

    /**
     * A copy of the given state; a null state throws NullPointerException.
     */
    public ColorState(ColorState state) {
        this(state.mainColor, state.blinkColor, state.blink, state.blinkRate);
    }

    public Color getMainColor() {
        return mainColor;
    }

    public void setMainColor(Color mainColor) {
        this.mainColor = mainColor;
    }

    public Color getBlinkColor() {
        return blinkColor;
    }

    public void setBlinkColor(Color blinkColor) {
        this.blinkColor = blinkColor;
    }

    public boolean isBlink() {
        return blink;
    }

    public void setBlink(boolean blink) {
        this.blink = blink;
    }

    public int getBlinkRate() {
        return blinkRate;
    }

    public void setBlinkRate(int blinkRate) {
        this.blinkRate = blinkRate;
    }

    /**
     * Two states are equal when they look the same: the same main color, and either both steady
     * or both blinking with the same blink color and rate.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColorState)) return false;
        ColorState other = (ColorState) o;
        if (!Objects.equals(mainColor, other.mainColor) || blink != other.blink) {
            return false;
        }
        // The blink color and rate only count while blinking, so two steady states with different
        // blink settings are equal.
        return !blink || (Objects.equals(blinkColor, other.blinkColor) && blinkRate == other.blinkRate);
    }

    @Override
    public int hashCode() {
        // Matches equals: a steady state hashes only its main color, so unused blink fields cannot
        // split equal states.
        return blink ? Objects.hash(mainColor, blinkColor, blinkRate) : Objects.hashCode(mainColor);
    }

    @Override
    public String toString() {
        return blink ? String.format("ColorState[%s / %s every %dms]", mainColor, blinkColor, blinkRate)
            : String.format("ColorState[%s]", mainColor);
    }
}

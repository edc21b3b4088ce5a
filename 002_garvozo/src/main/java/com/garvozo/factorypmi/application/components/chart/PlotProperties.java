/*
 * Holds one plot's display settings: a flag for overriding the background, the background color
 * and an integer weight, each with a getter and setter, plus a method that duplicates all three.
 */
package com.garvozo.factorypmi.application.components.chart;

import java.awt.Color;

/**
 * A struct to hold all of the per-plot properties of a plot.
 */
public class PlotProperties {

    /**
     * Package-private defaults are no override, a white background and a weight of 1; copy()
     * starts from these and then overwrites each one.
     */
    boolean overrideBackground = false;
    Color background = Color.white;
    int weight = 1;

    /**
     * Copies every field through the setters. The Color reference is shared, and since
     * java.awt.Color cannot be changed after creation, the copy and the original stay independent.
     */
    public PlotProperties copy() {
        PlotProperties copy = new PlotProperties();
        copy.setOverrideBackground(this.isOverrideBackground());
        copy.setWeight(this.getWeight());
        copy.setBackground(this.getBackground());
        return copy;
    }

    public Color getBackground() {
        return background;
    }

    public boolean isOverrideBackground() {
        return overrideBackground;
    }

    public int getWeight() {
        return weight;
    }

    public void setBackground(Color color) {
        this.background = color;
    }

    public void setOverrideBackground(boolean overrideBackground) {
        this.overrideBackground = overrideBackground;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

}

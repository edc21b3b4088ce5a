// Stand-in for the host platform: a width and height in doubles.
package com.garvozo.ignition.client.util;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

public class DoubleDimension extends Dimension2D implements Serializable {
    private static final long serialVersionUID = 1L;

    private double width;
    private double height;

    public DoubleDimension() {
    }

    public DoubleDimension(double width, double height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DoubleDimension && ((DoubleDimension) o).width == width && ((DoubleDimension) o).height == height;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(width) * 31 + Double.hashCode(height);
    }

    @Override
    public String toString() {
        return "DoubleDimension[" + width + ", " + height + "]";
    }
}

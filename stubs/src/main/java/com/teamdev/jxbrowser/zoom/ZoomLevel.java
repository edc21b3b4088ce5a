// Stand-in for JxBrowser: a zoom factor.
package com.teamdev.jxbrowser.zoom;

public class ZoomLevel {
    private final double value;

    private ZoomLevel(double value) {
        this.value = value;
    }

    public static ZoomLevel of(double value) {
        return new ZoomLevel(value);
    }

    public double value() {
        return value;
    }
}

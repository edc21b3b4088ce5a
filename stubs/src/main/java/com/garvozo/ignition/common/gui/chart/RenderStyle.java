// Stand-in for the host platform: the drawing styles a chart pen can use; a style's code is its index in getCommonStyles().
package com.garvozo.ignition.common.gui.chart;

public enum RenderStyle {
    SHAPES("Shapes", false, true, false, false),
    LINE("Line", true, false, false, false),
    LINE_SHAPES("Line w/ Shapes", true, true, false, false),
    DISCONTINUOUS_LINE("Discontinuous Line", true, false, false, false),
    DIGITAL("Digital", true, false, false, false),
    AREA("Area", false, false, false, false),
    BAR("Bar", false, false, true, false),
    DOTS("Dots", false, false, false, true),
    LINE_3D("3D Line", true, false, false, false);

    private final String display;
    private final boolean line;
    private final boolean shape;
    private final boolean bar;
    private final boolean dot;

    RenderStyle(String display, boolean line, boolean shape, boolean bar, boolean dot) {
        this.display = display;
        this.line = line;
        this.shape = shape;
        this.bar = bar;
        this.dot = dot;
    }

    public static RenderStyle[] getCommonStyles() {
        return values();
    }

    /** The style with the given code; null for an unknown code. */
    public static RenderStyle fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }

    public int getCode() {
        return ordinal();
    }

    public boolean isLine() {
        return line;
    }

    public boolean isShape() {
        return shape;
    }

    public boolean isBar() {
        return bar;
    }

    public boolean isDot() {
        return dot;
    }

    @Override
    public String toString() {
        return display;
    }
}

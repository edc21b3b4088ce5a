package com.garvozo.factorypmi.application.components.util;

import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * <p>FPMILayaout Constraints (LC).  Used to describe a component's layout contraints.
 */
public class FPMI_LC {
    /**
     * Stays null until set, either directly or from the component's client property.
     */
    private Point2D preferredLocation = null;
    /**
     * Default when no flags are given; the int constructor and the client-property constructor
     * replace it.
     */
    private Integer flags = 16;
    private Boolean disableFontScale = false;
    private Float fontRatioX = null;
    private Float fontRatioY = null;

    public FPMI_LC() {
    }

    /**
     * Unlike the no-arg constructor, this one turns font scaling off and leaves both font ratios
     * null.
     */
    public FPMI_LC(int flags) {
        this(null, flags, true, null, null);
    }

    public FPMI_LC(Point2D preferredLocation, Integer flags, Boolean disableFontScale, Float fontRatioX, Float fontRatioY) {
        this.preferredLocation = preferredLocation;
        this.flags = flags;
        this.disableFontScale = disableFontScale;
        this.fontRatioX = fontRatioX;
        this.fontRatioY = fontRatioY;
    }

    /**
     * Reads each setting from the component's client properties; a property that is absent keeps
     * the field default. A property holding a value of another type fails with ClassCastException.
     */
    FPMI_LC(JComponent comp) {
        // The property must hold a java.awt.Point, not just any Point2D.
        Point prefLoc = (Point) comp.getClientProperty("FPMILayout.preferredLocation");

        if (prefLoc != null) {
            this.setPreferredLocation(prefLoc);
        }

        Integer flags = (Integer) comp.getClientProperty("FPMILayout.flags");

        if (flags != null) {
            this.setFlags(flags);
        }

        Boolean disableFontScale = (Boolean) comp.getClientProperty("FPMILayout.disableFontScale");

        if (disableFontScale != null) {
            this.setDisableFontScale(disableFontScale);
        }

        Float x = (Float) comp.getClientProperty("FPMILayout.prefFontX");

        if (x != null) {
            this.setFontRatioX(x);
        }

        Float y = (Float) comp.getClientProperty("FPMILayout.prefFontY");

        if (y != null) {
            this.setFontRatioY(y);
        }
    }

    // Getter and Setters

    /**
     * Gets the preferred location of the component.
     */
    public Point2D getPreferredLocation() {
        return preferredLocation;
    }

    /**
     * Sets the preffered location of the component.
     */
    public void setPreferredLocation(Point2D preferredLocation) {
        this.preferredLocation = preferredLocation;
    }

    /**
     * Gets the flags of the component.
     */
    public Integer getFlags() {
        return flags;
    }

    /**
     * Sets the flags of the component.
     */
    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    /**
     * Gets the font scale acted upon the component.
     * @return the status of wether or not to disable font scaling.
     */
    public Boolean getDisableFontScale() {
        return disableFontScale;
    }

    /**
     * Sets to disable font scaling on this specific component
     */
    public void setDisableFontScale(Boolean disableFontScale) {
        this.disableFontScale = disableFontScale;
    }

    /**
     * Gets the font ratio for x on the component
     */
    public Float getFontRatioX() {
        return fontRatioX;
    }

    /**
     * Sets the font ratio for x on the component
     */
    public void setFontRatioX(Float fontRatioX) {
        this.fontRatioX = fontRatioX;
    }

    /**
     * Gets the font ratio for y on the component
     */
    public Float getFontRatioY() {
        return fontRatioY;
    }

    /**
     * Sets the font ratio for y on the component
     */
    public void setFontRatioY(Float fontRatioY) {
        this.fontRatioY = fontRatioY;
    }
}

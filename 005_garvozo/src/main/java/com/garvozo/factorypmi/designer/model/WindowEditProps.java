/*
 * A plain bean of designer editing settings whose field initializers act as defaults;
 * DesignerPrefs.apply reads it through the getters and copies the values into its keyed map.
 * RESOURCE_TYPE identifies the project resource type under the name "designer-properties".
 */
package com.garvozo.factorypmi.designer.model;

import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.awt.Color;

public class WindowEditProps {
    public final static ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.vision", "designer-properties");

    /**
     * Defaults 1, 10, 100 and 16 match those in DesignerPrefs.initializeDefaults, so applying an
     * untouched instance leaves those keys unchanged.
     */
    int nudgeDistance = 1;
    int altNudgeDistance = 10;
    int handleOpacity = 100;
    /**
     * Not read by DesignerPrefs.apply, so changing it has no effect on the preference map.
     */
    boolean moveByCenterHandle = true;
    boolean constrainBounds = true;
    boolean autoCommit = false;
    /**
     * Defaults to true, while DesignerPrefs has no value for "template-autocommit" until apply
     * stores this one.
     */
    boolean autoCommitTemplates = true;
    /**
     * Shared by reference: the getter returns this instance and DesignerPrefs.apply stores it as
     * is, so later edits to the table are visible through the preferences.
     */
    ColorStateTable defaultColorMapping = new ColorStateTable();
    int defaultLayoutFlags = 16;
    /**
     * True here becomes false under "FPMILayout.disableFontScale" because apply negates it.
     */
    boolean defaultScaleFonts = true;
    Color selectionHighlight = Color.yellow;

    public int getNudgeDistance() {
        return nudgeDistance;
    }

    public void setNudgeDistance(int nudgeDistance) {
        this.nudgeDistance = nudgeDistance;
    }

    public int getAltNudgeDistance() {
        return altNudgeDistance;
    }

    public void setAltNudgeDistance(int altNudgeDistance) {
        this.altNudgeDistance = altNudgeDistance;
    }

    public int getHandleOpacity() {
        return handleOpacity;
    }

    public void setHandleOpacity(int handleOpacity) {
        this.handleOpacity = handleOpacity;
    }

    public boolean isMoveByCenterHandle() {
        return moveByCenterHandle;
    }

    public void setMoveByCenterHandle(boolean moveByCenterHandle) {
        this.moveByCenterHandle = moveByCenterHandle;
    }

    public boolean isConstrainBounds() {
        return constrainBounds;
    }

    public void setConstrainBounds(boolean constrainBounds) {
        this.constrainBounds = constrainBounds;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public boolean isAutoCommitTemplates() {
        return autoCommitTemplates;
    }

    public void setAutoCommitTemplates(boolean autoCommitTemplates) {
        this.autoCommitTemplates = autoCommitTemplates;
    }

    public ColorStateTable getDefaultColorMapping() {
        return defaultColorMapping;
    }

    public void setDefaultColorMapping(ColorStateTable defaultColorMapping) {
        this.defaultColorMapping = defaultColorMapping;
    }

    public int getDefaultLayoutFlags() {
        return defaultLayoutFlags;
    }

    public void setDefaultLayoutFlags(int defaultLayoutFlags) {
        this.defaultLayoutFlags = defaultLayoutFlags;
    }

    public boolean isDefaultScaleFonts() {
        return defaultScaleFonts;
    }

    public void setDefaultScaleFonts(boolean defaultScaleFonts) {
        this.defaultScaleFonts = defaultScaleFonts;
    }

    public Color getSelectionHighlight() {
        return selectionHighlight;
    }

    public void setSelectionHighlight(Color selectionHighlight) {
        this.selectionHighlight = selectionHighlight;
    }
}

/*
 * Holds the client window's look and layout settings: minimum size, background color, menu font,
 * menu visibility, docking axis precedence, floating-frame and desktop behavior, and the
 * touch-screen keyboard width. apply copies them onto an FPMIApp and sets the keyboard width
 * statically on AlphaNumericKeypadDialog. hideMenuBar is stored and read but is not among the
 * values apply pushes.
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.factorypmi.application.DockingDesktopManager;
import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * The main class for holding UI properties data.
 */
public class UIProps {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.vision", "ui-properties");

    int minWidth = 800;
    int minHeight = 600;
    float touchScreenKeyboardWidth = .75f;

    Color backgroundColor = new Color(0xff828a8c);
    Font menuFont = new Font("Dialog", Font.BOLD, 12);
    boolean hideWindowsMenu = false;
    boolean hideMenuBar = false;
    /**
     * Defaults to EastWest; the deprecated string setter can change it only to one of the two enum
     * values it recognizes.
     */
    private DockingDesktopManager.AxisPrecedence axisPrecedence = DockingDesktopManager.AxisPrecedence.EastWest;
    private boolean restrictFloatingFrames = true;
    private boolean infiniteDesktop = true;

    public float getTouchScreenKeyBoardWidth() {
        return touchScreenKeyboardWidth;
    }

    public void setTouchScreenKeyBoardWidth( float width ) {
        touchScreenKeyboardWidth = width;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Font getMenuFont() {
        return menuFont;
    }

    public void setMenuFont(Font menuFont) {
        this.menuFont = menuFont;
    }

    public boolean isHideWindowsMenu() {
        return hideWindowsMenu;
    }

    public void setHideWindowsMenu(boolean hideWindowsMenu) {
        this.hideWindowsMenu = hideWindowsMenu;
    }

    public boolean isHideMenuBar() {
        return hideMenuBar;
    }

    public void setHideMenuBar(boolean hideMenuBar) {
        this.hideMenuBar = hideMenuBar;
    }

    /**
     * Builds a fresh Dimension on every call from the two fields, 800 by 600 with the defaults, so
     * changing the returned object does not change these properties.
     */
    public Dimension getMinSize() {
        return new Dimension( minWidth, minHeight);
    }

    public boolean isRestrictFloatingFrames() {
        return restrictFloatingFrames;
    }

    public void setRestrictFloatingFrames(boolean restrictFloatingFrames) {
        this.restrictFloatingFrames = restrictFloatingFrames;
    }

    public boolean isInfiniteDesktop() {
        return infiniteDesktop;
    }

    public void setInfiniteDesktop(boolean infiniteDesktop) {
        this.infiniteDesktop = infiniteDesktop;
    }

    /**
     * Each value goes to its own app setter. Calling apply again after editing a field is what
     * brings the change to the running app.
     */
    public void apply(FPMIApp app) {
        app.setBackground(getBackgroundColor());
        app.setMenuFont(getMenuFont());
        app.setHideWindowsMenu(isHideWindowsMenu());
        app.setMinSize(getMinSize());
        app.setAxisPrecedence(getAxisPrecedence());
        // This is a static setter, so the width reaches every AlphaNumericKeypadDialog, not only
        // dialogs of this app.
        AlphaNumericKeypadDialog.setTouchScreenKeyBoardWidth(touchScreenKeyboardWidth);
        app.setRestrictFloatingFrames(this.restrictFloatingFrames);
        app.setInfiniteDesktop(this.infiniteDesktop);
    }

    /**
     * Only the exact strings "North / South" and "East / West" are recognized; any other text,
     * including null, leaves the current precedence unchanged because equals is called on the
     * literal.
     */
    @Deprecated
    public void setAxisPrecedence(String axisPrecedence) {
        if ("North / South".equals(axisPrecedence)) {
            setAxisPrecedence(DockingDesktopManager.AxisPrecedence.NorthSouth);
        } else if ("East / West".equals(axisPrecedence)) {
            setAxisPrecedence(DockingDesktopManager.AxisPrecedence.EastWest);
        }
    }

    public void setAxisPrecedence(DockingDesktopManager.AxisPrecedence axisPrecedence) {
        this.axisPrecedence = axisPrecedence;
    }

    public DockingDesktopManager.AxisPrecedence getAxisPrecedence() {
        return axisPrecedence;
    }
}

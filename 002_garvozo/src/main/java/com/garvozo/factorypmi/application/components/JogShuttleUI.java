package com.garvozo.factorypmi.application.components;

import javax.swing.plaf.ComponentUI;

/**
 * an abstract class with a shell UI
 */
public abstract class JogShuttleUI extends ComponentUI {
    /**
     * Swing uses this id to look up the UI delegate class in the look-and-feel defaults.
     */
    public static final String UI_CLASS_ID = "JogShuttleUI";
}

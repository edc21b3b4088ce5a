package com.garvozo.factorypmi.application;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * The scroll bar of touchscreen clients: as thick as the "ScrollBar.width" setting (the
 * project's scrollbar width) says, so a finger can use it.
 */
public class SizableSynthScrollBarUI extends BasicScrollBarUI {

    /**
     * Called by the UIManager for each scroll bar. Each gets its own instance, because the basic
     * UI keeps state for one bar.
     */
    public static ComponentUI createUI(JComponent c) {
        return new SizableSynthScrollBarUI();
    }

    /** The thickness from "ScrollBar.width", else the usual one. */
    protected int getThickness() {
        // UIManager.getInt gives 0 when the key is missing or not an Integer, and so does a
        // setting of 0. All fall back to 16.
        int w = UIManager.getInt("ScrollBar.width");
        return w > 0 ? w : 16;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        int t = getThickness();
        // Thickness across the bar, with a preferred length of 48 along it.
        return scrollbar.getOrientation() == JScrollBar.VERTICAL ? new Dimension(t, 48) : new Dimension(48, t);
    }

    @Override
    protected Dimension getMinimumThumbSize() {
        // A square thumb: never thinner than the bar, nor shorter than it is thick.
        int t = getThickness();
        return new Dimension(t, t);
    }
}

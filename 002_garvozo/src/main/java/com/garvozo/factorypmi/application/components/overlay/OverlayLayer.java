/*
 * One painting step of a layered overlay, given the shared animation phase from its owner.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface OverlayLayer {
    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue);

    public boolean isAnimated();
}

/*
 * Contract for a decoration painted over a component rectangle, which tracks the components
 * showing it so animations know what to repaint.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface Overlay {
    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect);

    public boolean isAnimated();

    public void addComponent(JComponent comp);

    public void removeComponent(JComponent comp);

    public void removeAllComponents();
}

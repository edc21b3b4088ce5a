package com.garvozo.factorypmi.application.components.event;

import java.awt.Graphics2D;
import java.util.EventObject;

/**
 * Handed to each PaintListener of a paintable canvas: the graphics to draw with, already
 * translated to the canvas' inner area, and that area's width and height.
 */
public class PaintEvent extends EventObject {
    private final Graphics2D graphics;
    private final int width;
    private final int height;

    /**
     * The width and height are those of the inner area the graphics is already translated to, not
     * of the whole canvas.
     */
    public PaintEvent(Object source, Graphics2D graphics, int width, int height) {
        super(source);
        this.graphics = graphics;
        this.width = width;
        this.height = height;
    }

    public Graphics2D getGraphics() {
        return graphics;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

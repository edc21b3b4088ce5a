package com.garvozo.factorypmi.application.components.shapes;

import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

/**
 * Shape delegate for a plain or rounded rectangle.
 */
public class RectangleShape extends ShapeDelegate {

    /**
     * This shape's tool key.
     */
    public static final String TOOL_KEY = "rectangle";

    /**
     * The real shape: a Rectangle2D, or a RoundRectangle2D once its corners are rounded.
     */
    private RectangularShape rect;

    /**
     * Empty constructor.
     */
    @Deprecated
    public RectangleShape() {}

    /**
     * Creates a rectangle delegate. A RoundRectangle2D keeps its arcs; any other rectangular
     * shape becomes a plain rectangle of the same frame.
     */
    public RectangleShape(RectangularShape rect) {
        if (rect instanceof RoundRectangle2D) {
            RoundRectangle2D r = (RoundRectangle2D) rect;
            // The arcs and frame are copied into a new Float shape, so this delegate never shares
            // the caller's object.
            this.rect = new RoundRectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(),
                    (float) r.getHeight(), (float) r.getArcWidth(), (float) r.getArcHeight());
        } else {
            // Any other rectangular shape, for example an Ellipse2D, keeps only its frame here. A
            // null argument throws here.
            this.rect = new Rectangle2D.Float((float) rect.getX(), (float) rect.getY(), (float) rect.getWidth(),
                    (float) rect.getHeight());
        }
    }

    public boolean isSymmetric() {
        return true;
    }

    public String getToolKey() {
        return TOOL_KEY;
    }

    /**
     * Resizes the rectangle to the new bounds; a rounded rectangle keeps its arcs.
     */
    @Override
    public boolean alterShape(Rectangle2D newBounds) {
        // setFrame changes only position and size, so a RoundRectangle2D keeps its arc width and
        // height.
        rect.setFrame(newBounds);
        return true;
    }

    public Shape getShape() {
        return rect;
    }

    /**
     * The rectangle itself (not a copy), so the designer's handles can edit it in place.
     */
    public RectangularShape getRect() {
        return rect;
    }

    /**
     * Sets a new rectangle. A copy is stored, so later changes to the given object don't affect
     * this shape.
     */
    public void setRect(RectangularShape rect) {
        // clone keeps the runtime class, so a Double or rounded rectangle stays one. The
        // constructor, by contrast, always stores a Float shape.
        this.rect = (RectangularShape) rect.clone();
    }
}

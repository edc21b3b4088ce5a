/*
 * Declares getters and setters for a component's floating-point bounding rectangle and a separate
 * original-bounds rectangle.
 */
package com.garvozo.vision.api.client.components.model;

import java.awt.geom.Rectangle2D;

public interface Bounds2DComponent {
    Rectangle2D getBoundingRect();

    Rectangle2D getBoundingRect(Rectangle2D inputRect);

    void setBoundingRect(Rectangle2D boundingRect);

    Rectangle2D getOriginalBounds();

    void setOriginalBounds(Rectangle2D originalBounds);
}

/*
 * Tests RectangleShape: its hit area when filled and unfilled, resizing a rounded rectangle
 * through alterShape, and that setRect keeps its own copy of the rectangle it is given.
 */
package com.garvozo.factorypmi.application.components.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import org.junit.jupiter.api.Test;

class RectangleShapeTest {

    @Test
    void hitTestFollowsFillOrOutline() {
        RectangleShape shape = new RectangleShape(new Rectangle2D.Double(10, 10, 100, 50));
        // The rectangle spans x 10 to 110 and y 10 to 60. (60, 35) is its center and (5, 5) lies
        // outside it.
        Area filled = shape.createArea(shape.getShape(), 1, true);
        assertTrue(filled.contains(60, 35));
        assertFalse(filled.contains(5, 5));

        // Unfilled, only a band around the outline (at least 10 px wide) is hit.
        Area outline = shape.createArea(shape.getShape(), 1, false);
        // (12, 35) is 2 px inside the left edge at x = 10, so it falls within the outline band,
        // while the center does not.
        assertTrue(outline.contains(12, 35));
        assertFalse(outline.contains(60, 35));
    }

    @Test
    void resizeKeepsRoundedCornersAndSetRectCopies() {
        RoundRectangle2D round = new RoundRectangle2D.Double(0, 0, 40, 40, 8, 6);
        RectangleShape shape = new RectangleShape(round);
        // alterShape should report a change and replace only the frame, leaving a RoundRectangle2D
        // with its arc width of 8.
        assertTrue(shape.alterShape(new Rectangle2D.Double(5, 5, 80, 20)));
        RoundRectangle2D r = (RoundRectangle2D) shape.getRect();
        assertEquals(new Rectangle2D.Double(5, 5, 80, 20), r.getFrame());
        assertEquals(8, r.getArcWidth(), 1e-6);

        Rectangle2D given = new Rectangle2D.Double(0, 0, 10, 10);
        shape.setRect(given);
        // Changing the caller's rectangle afterwards must not change the shape, so its width stays
        // 10.
        given.setRect(1, 1, 1, 1);
        assertEquals(10, shape.getRect().getWidth(), 1e-6);
        assertEquals("rectangle", shape.getToolKey());
    }
}

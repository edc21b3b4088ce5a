/*
 * Checks that a paintable canvas hands its painting to paint listeners. Each listener gets
 * graphics whose origin is the corner of the area inside the border, and gets that area's size.
 * The canvas paints straight into an image with no window. Pixels at and just outside the inner
 * corner show where the listener drew.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.event.PaintEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;

import org.junit.jupiter.api.Test;

class PMIPaintableCanvasTest {

    @Test
    void listenersPaintInsideTheBorderWithTheInnerSize() {
        // at run time (a designer started before in this JVM set design time)
        Beans.setDesignTime(false);
        PMIPaintableCanvas canvas = new PMIPaintableCanvas();
        canvas.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // A 5-pixel border on each side leaves 50 − 10 by 40 − 10, an inner area of 40 by 30,
        // which is the size the event reports.
        canvas.setSize(50, 40);
        List<PaintEvent> events = new ArrayList<>();
        canvas.addPaintListener(e -> {
            events.add(e);
            e.getGraphics().setColor(Color.BLUE);
            e.getGraphics().fillRect(0, 0, 1, 1);
        });

        BufferedImage img = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        canvas.paint(g);
        g.dispose();

        assertEquals(1, events.size());
        assertEquals(40, events.get(0).getWidth());
        assertEquals(30, events.get(0).getHeight());
        assertEquals(canvas, events.get(0).getSource());
        // The listener's origin is the inner area's corner.
        assertEquals(Color.BLUE.getRGB(), img.getRGB(5, 5));
        // Pixel (4,4) lies in the border and keeps the image's initial black, so the fill did not
        // land there.
        assertEquals(Color.BLACK.getRGB(), img.getRGB(4, 4));
    }
}

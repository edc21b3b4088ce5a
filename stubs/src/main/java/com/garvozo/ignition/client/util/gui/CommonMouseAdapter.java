// Stand-in for the host platform: a mouse adapter that hands presses, clicks, popup triggers and
// drags on to overridable methods with the points and modifiers.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class CommonMouseAdapter extends MouseAdapter {
    private Point pressPoint;
    private Point lastPoint;
    private boolean dragging;

    /** Listens to the component's mouse presses, clicks, moves and drags. */
    public void install(Component c) {
        c.addMouseListener(this);
        c.addMouseMotionListener(this);
    }

    public void uninstall(Component c) {
        c.removeMouseListener(this);
        c.removeMouseMotionListener(this);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (pressPoint == null) {
            return;
        }
        Point p = e.getPoint();
        Rectangle dirty = new Rectangle(lastPoint);
        dirty.add(p);
        lastPoint = p;
        if (!dragging) {
            dragging = true;
            onDragStart(e, pressPoint, p, dirty, e.getModifiersEx());
        } else {
            onDrag(e, pressPoint, p, dirty, e.getModifiersEx());
        }
    }

    /** The first drag after a press; ref is where the press was. */
    protected void onDragStart(MouseEvent event, Point ref, Point point, Rectangle dirtyRect, int modifiers) {
    }

    protected void onDrag(MouseEvent event, Point ref, Point point, Rectangle dirtyRect, int modifiers) {
    }

    /** The release that ends a drag. */
    protected void onDragEnd(MouseEvent event, Point ref, Point point, int modifiers) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressPoint = e.getPoint();
        lastPoint = pressPoint;
        dragging = false;
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
        } else {
            onPress(e, e.getPoint(), e.getModifiersEx());
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (dragging) {
            onDragEnd(e, pressPoint, e.getPoint(), e.getModifiersEx());
        }
        dragging = false;
        pressPoint = null;
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            onClick(e, e.getPoint(), e.getModifiersEx());
        }
    }

    protected void onClick(MouseEvent event, Point p, int modifiers) {
    }

    protected void onPress(MouseEvent event, Point p, int modifiers) {
    }

    protected void onPopupTrigger(MouseEvent event, Point p, int modifiers) {
    }
}

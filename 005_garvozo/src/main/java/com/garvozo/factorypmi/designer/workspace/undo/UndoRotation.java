/*
 * Undo step for rotating shapes by one angle around one anchor point. Execute rotates each stored
 * shape by the angle and undo rotates it by the negated angle, so the two calls cancel each other.
 * Components that are not vision shapes are skipped in both directions.
 */
package com.garvozo.factorypmi.designer.workspace.undo;

import com.garvozo.vision.api.client.components.shapes.AbstractVisionShape;

import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JComponent;

public class UndoRotation extends AbstractUndoAction {

    List<JComponent> objects;
    /**
     * The angle is in radians, because getDescriptionArgs passes it through Math.toDegrees; an
     * angle of 0.7854 shows as 45 in the description.
     */
    double angle;
    Point2D rotationAnchor;

    public UndoRotation(List<JComponent> objects, double angle, Point2D rotationAnchor) {
        super("fpmi.Designable.Tools.Rotate.Undo");
        this.objects = objects;
        this.angle = angle;
        this.rotationAnchor = rotationAnchor;
    }

    /**
     * Math.round of a double yields a long, so the single description argument is a Long. For an
     * angle of PI/2 it is 90.
     */
    @Override
    protected Object[] getDescriptionArgs() {
        // round to the nearest integer
        return new Object[] {
        Math.round(Math.toDegrees(angle))
        };
    }

    @Override
    public boolean undo() {
        for (JComponent object : objects) {
            if (object instanceof AbstractVisionShape) {
                ((AbstractVisionShape) object).rotate(-angle, rotationAnchor);
                // reset original bounds
                ((AbstractVisionShape) object).setOriginalBounds(null);
            }
        }
        return true;
    }

    @Override
    public boolean execute() {
        for (JComponent object : objects) {
            if (object instanceof AbstractVisionShape) {
                ((AbstractVisionShape) object).rotate(angle, rotationAnchor);
                // reset original bounds
                ((AbstractVisionShape) object).setOriginalBounds(null);
            }
        }
        return true;
    }

}

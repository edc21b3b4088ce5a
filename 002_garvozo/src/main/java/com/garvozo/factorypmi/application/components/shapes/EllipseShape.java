package com.garvozo.factorypmi.application.components.shapes;

import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

public class EllipseShape extends ShapeDelegate {

    /**
     * This shape's tool key.
     */
    public static final String TOOL_KEY = "ellipse";

    /**
     * The real shape for this class. This should be a non-null 
     * Ellipse2D or Arc2D.
     */
    private RectangularShape ellipse;

    /**
     * Empty constructor.
     */
    @Deprecated
	public EllipseShape() {}
    

	public boolean isSymmetric() {
		return true;
	}


	/**
     * Creates an EllipseShape delegate.
     * @param rect defines the shape.
     */
    public EllipseShape(RectangularShape rect) {
        // The frame is copied into a new Ellipse2D.Float, so this always stores an ellipse even
        // when the given shape is an arc.
        ellipse = new Ellipse2D.Float((float) rect.getX(), (float) rect.getY(), (float) rect.getWidth(), (float) rect
                .getHeight());
    }

    public String getToolKey() {
        return TOOL_KEY;
    }

    /**
     * Resizes the shape to the new bounds. For an arc, the frame is
     * enlarged so that the arc's visible bounds match the new bounds.
     */
    @Override
    public boolean alterShape(Rectangle2D newBounds) {
    	// An arc's bounds can be smaller than its frame, so the frame is grown by the same margins
    	// it had before, keeping the visible arc inside newBounds.
    	if (ellipse instanceof Arc2D) {
    		Arc2D arc = (Arc2D) ellipse;
    		Rectangle2D frame = arc.getFrame();
    		Rectangle2D actual = arc.getBounds2D();
    		// These are the gaps between the frame and the visible bounds on each side; e.g. a
    		// half-circle arc in a 100x100 frame leaves a bottom gap of 50.
    		double left = actual.getX()-frame.getX();
    		double top = actual.getY()-frame.getY();
    		double bottom = (frame.getY()+frame.getHeight()) - (actual.getY()+actual.getHeight());
    		double right = (frame.getX()+frame.getWidth()) - (actual.getX()+actual.getWidth());
    		Rectangle2D newBoundsAdjust =
    			new Rectangle2D.Double(
    					newBounds.getX()-left,
    					newBounds.getY()-top,
    					newBounds.getWidth()+right+left,
    					newBounds.getHeight()+bottom+top);
    		arc.setFrame(newBoundsAdjust);
    	}
    	else {
    		ellipse.setFrame(newBounds);
    	}
		return true;
	}

    public Shape getShape() {
        return ellipse;
    }

    /**
     * Gets the ellipse (Ellipse2D / Arc2D object) that is used to make this shape. 
     * @return the shape defined as an Ellipse2D object.
     */
    public RectangularShape getEllipse() {
        return ellipse;
    }

    /**
     * Sets a new ellipse/arc. Note: a copy of the incoming ellipse
     * is stored, so later changes to the given object don't affect
     * this shape.
     * @param ellipse the new ellipse or arc.
     */
    public void setEllipse(RectangularShape ellipse) {
        // Clones the given shape so later changes to the caller's object do not change this shape;
        // a null argument throws.
        this.ellipse = (RectangularShape) ellipse.clone();
    }

	/**
	 * Delegates to the superclass.
	 */
	public Rectangle2D getBounds2D(Shape shape) {
		return super.getBounds2D(shape);
	}
}

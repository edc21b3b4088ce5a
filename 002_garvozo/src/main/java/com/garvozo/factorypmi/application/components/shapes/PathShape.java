package com.garvozo.factorypmi.application.components.shapes;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class PathShape extends ShapeDelegate {

    /**
     * This shape's tool key.
     */
    public static final String TOOL_KEY = "path";
    
    /**
     * The real shape for this class.
     * @serial
     */
    private GeneralPath path;

    /**
     * The transform, used by alterShape, translateShape and rotate.
     * It won't be serialized, and may be null. Ignore it unless you
     * know you're actually altering the transform and need it.
     */
    private transient AffineTransform tx;
    
    
    /**
     * Empty constructor.
     */
    @Deprecated
	public PathShape() {}
    


    /**
     * Creates a PathShape delegate.
     * @param path defines the path.
     */
    public PathShape(GeneralPath path) {
        setPath(path);
    }

    
	public String getToolKey() {
		return TOOL_KEY;
	}

    public Shape getShape() {
        return path;
    }
    
    
    /**
     * Gets the path the represents this shape.
     * @return the GeneralPath representation of this shape.
     */
    public GeneralPath getPath() {
        return path;
    }

    /**
     * Sets the path.  This should only be done externally in cases
     * where there is a custom path that needs to be set.  This really 
     * shouldn't be done unless you know what you're doing - the
     * geometry is better handled by the shape's own methods. 
     * A clone of the incoming path is saved.
     */
    public void setPath(GeneralPath path) {
        // A null path is stored as null; after that, transform and alterShape would throw.
        this.path = path!=null?(GeneralPath)path.clone():null;
    }
    
    public void transform(AffineTransform transform) {
        path.transform(transform);
        
    }

	public boolean isSymmetric() {
		return false;
	}

    @Override
    public boolean alterShape(Rectangle2D newRect) {
		// The order is to translate first and then scale about the new top-left corner, so that
		// corner stays at newRect's position.
		Rectangle2D oldRect = path.getBounds2D();
    	AffineTransform tx = tx();
    	
    	// Step 1 - translate
    	double dx = newRect.getX()-oldRect.getX();
    	double dy = newRect.getY()-oldRect.getY();
    	if (!DrawingUtilities.near(dx, 0) || !DrawingUtilities.near(dy, 0)) {
    		tx.setToTranslation(dx, dy);
    		transform(tx);
    	}
    	
    	// Step 2 - scale to new size
    	double sx = newRect.getWidth()/oldRect.getWidth();
    	double sy = newRect.getHeight()/oldRect.getHeight();
    	
    	// Handle situations where either box has zero width or height
    	if (Double.isNaN(sx) || Double.isInfinite(sx))
    		sx = 1;
    	if (Double.isNaN(sy) || Double.isInfinite(sy))
    		sy = 1;
    	
    	if (!DrawingUtilities.near(sx, 1.0) || !DrawingUtilities.near(sy, 1.0)){
    	    // to scale, translate to 0,0, scale, then back.
    		tx.setToTranslation(-newRect.getX(), -newRect.getY()); // get back to (0,0)
    		transform(tx);
    		tx.setToScale(sx, sy); // scale to final size
    		transform(tx);
    		tx.setToTranslation(newRect.getX(), newRect.getY()); // return to proper origin
    		transform(tx);
    	}
    	return true;
	}

	/**
	 * Lazily creates the shared transform.
	 * @return the reusable transform.
	 */
	private AffineTransform tx() {
		// The transform is transient, so it is null again after deserialization and is created on
		// first use.
		if (tx==null)
			tx = new AffineTransform();
		return tx;
	}



	@Override
	public void translateShape(double dX, double dY) {
        if (DrawingUtilities.near(dX, 0)&&DrawingUtilities.near(dY, 0))
        	return;
        AffineTransform tx = tx();
        tx.setToTranslation(dX, dY);
        transform(tx);
    }



    public boolean isRotatable() {
        return true;
    }



    public void rotate(double angle, Point2D anchor) {
    	AffineTransform tx = tx();
    	// The angle is in radians, as AffineTransform expects, and the rotation is about the
    	// anchor.
    	tx.setToRotation(angle, anchor.getX(), anchor.getY());
        transform(tx);
    }



    /** 
     * {@inheritDoc}
     * @return the internal GeneralPath object for this shape.
     */
    public GeneralPath convertToPath() {
        return path;
    }

}

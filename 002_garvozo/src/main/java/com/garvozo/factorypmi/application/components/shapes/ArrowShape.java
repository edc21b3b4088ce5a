package com.garvozo.factorypmi.application.components.shapes;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ArrowShape extends ShapeDelegate {

    /**
     * This shape's tool key.
     */
    public static final String TOOL_KEY = "arrow";
    
    /**
     * The origin (tail) of the arrow.
     * @serial
     */
    private Point2D origin;

    /**
     * The arrow length.
     * @serial
     */
    private float length;

    /**
     * The arrow angle. Clockwise is positive,
     * counter-clockwise is negative due to the coordinate system.
     * @serial
     */
    private float angle;

    /**
     * The shaft width.
     * @serial
     */
    private float shaftWidth;

    /**
     * The arrowhead length.
     * @serial
     */
    private float headLength;

    /**
     * The arrowhead width.
     * @serial
     */
    private float headWidth;

    /**
     * When true, updateShape gives the tail end a matching head, so both ends come to a point.
     */
    private boolean doubleSided = false;
    
    /**
     * The path representation of this shape.
     */
    private GeneralPath path;


    public ArrowShape() {}

    /**
     * Creates a single-sided arrow shape.
     * @param origin the origin of the arrow (tail).
     * @param length the length of the arrow.
     * @param angle the arrow angle.
     * @param shaftWidth the shaft width.
     * @param headLength the arrowhead length.
     * @param headWidth the arrowhead width.
     */
    public ArrowShape(Point2D origin, float length, float angle, float shaftWidth, float headLength, float headWidth) {
    	// Builds a single-sided arrow by passing doubleSided=false to the full constructor.
    	this(origin, length, angle, shaftWidth, headLength, headWidth, false);
    }

    
    /**
     * Creates an arrow shape.
     * @param origin the origin of the arrow (tail).
     * @param length the length of the arrow.
     * @param angle the arrow angle.
     * @param shaftWidth the shaft width.
     * @param headLength the arrowhead length.
     * @param headWidth the arrowhead width.
     * @param doubleSided whether we are a double-sided arrow.
     */
    public ArrowShape(Point2D origin, float length, float angle, float shaftWidth, float headLength, float headWidth, boolean doubleSided) {
        this.origin = origin;
        this.length = length;
        this.angle = angle;
        this.shaftWidth = shaftWidth;
        this.headLength = headLength;
        this.headWidth = headWidth;
        this.doubleSided = doubleSided;
        // The path is built at once, so getShape never returns null on an instance made with this
        // constructor.
        updateShape();
    }


	public String getToolKey() {
		return TOOL_KEY;
	}

    public Shape getShape() {
        return path;
    }


	public boolean isSymmetric() {
		return true;
	}

	public boolean isRotatable() {
		return true;
	}
	
	public void rotate(double angle, Point2D anchor) {
		// The angle is kept below 360 in size with %; a negative total keeps its sign, for example
		// -370 becomes -10.
		this.angle = (float) ((this.angle + angle) % 360);
        // Moves the tail point about the anchor; the path is then rebuilt from the new origin and
        // angle.
        DrawingUtilities.rotate(angle, anchor, origin);
        updateShape();
		
	}
	
    /**
     * Returns the tip of the arrow.
     * @return the tip point.
     */
	public Point2D getTipPoint() {
		// The tip is the origin pushed out by length along +x, then turned through angle about the
		// origin, which matches the geometry in updateShape.
		Point2D point = new Point2D.Double(origin.getX() + length, origin.getY());
		DrawingUtilities.rotate(angle, origin, point);
		return point;
	}

	public void updateShape() {
        // Keeps the winding rule the previous path had, so a rule set from outside survives the
        // rebuild.
        int rule = GeneralPath.WIND_NON_ZERO;
        if (path!=null)
            rule = path.getWindingRule();
        path = new GeneralPath(rule);
        // The arrow is laid out pointing along +x from (0,0), with the shaft edges at y =
        // ±shaftWidth and the head edges at y = ±headWidth, so both are half-widths.
        if (!doubleSided)
        	path.moveTo(0, -shaftWidth);
        else {
        	// In double-sided mode the tail is a second head whose point is at (0,0) and whose
        	// base is at x=headLength.
        	path.moveTo(0,0);
        	path.lineTo(headLength, -headWidth);
            path.lineTo(headLength, -shaftWidth);
        }
		// The shaft ends at length-headLength; e.g. length 100 and headLength 20 put the base of
		// the head at x=80.
		path.lineTo(length-headLength, -shaftWidth);
        path.lineTo(length-headLength, -headWidth);
        path.lineTo(length, 0);
        path.lineTo(length-headLength, headWidth);
        path.lineTo(length-headLength, shaftWidth);
        if (!doubleSided) {
	        path.lineTo(0, shaftWidth);
	        path.closePath();
        }
        else {
        	path.lineTo(headLength, shaftWidth);
        	path.lineTo(headLength, headWidth);
            path.closePath();
        }
        // Rotation has to come before translation so the arrow turns about its own tail and not
        // about the canvas origin.
        AffineTransform tx = AffineTransform.getRotateInstance(angle);
        path.transform(tx);
        tx.setToTranslation(origin.getX(), origin.getY());
        path.transform(tx);
	}
	
	
    /**
     * Moves the shape.
     */
    public void translateShape(double dX, double dY) {
        // This changes the shared origin object in place, so a caller holding the Point2D from
        // getOrigin sees the move.
        origin.setLocation(origin.getX() + dX, origin.getY() + dY);
        updateShape();
    }



    /**
     * Implementation of alterShape.  We can't change the size so
     * we just accept any input that is the same size and move.
	 */
	public boolean alterShape(Rectangle2D newRect) {
		// Only a move is accepted; any change in width or height returns false and leaves the
		// shape unchanged.
		Rectangle2D current = getBounds2D(path);
		double dX = newRect.getX()-current.getX();
		double dY = newRect.getY() - current.getY();
		double dW = newRect.getWidth() - current.getWidth();
		double dH = newRect.getHeight() - current.getHeight();
		if (DrawingUtilities.near(dH,0) && DrawingUtilities.near(dW, 0)) {
			translateShape(dX, dY);
			return true;
		}
		else
			return false;
	}

	public GeneralPath convertToPath() {
		return path;
	}

	/**
	 * @return Returns the origin.
	 */
	public Point2D getOrigin() {
		return origin;
	}
	/**
	 * @param origin The origin to set.
	 */
	public void setOrigin(Point2D origin) {
		// None of these setters rebuilds the path, so updateShape has to be called afterwards for
		// the change to show.
		this.origin = origin;
	}
	/**
	 * @return Returns the angle.
	 */
	public float getAngle() {
		return angle;
	}
	/**
	 * @param angle The angle to set.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}
	/**
	 * @return Returns the headLength.
	 */
	public float getHeadLength() {
		return headLength;
	}
	/**
	 * @param headLength The headLength to set.
	 */
	public void setHeadLength(float headLength) {
		this.headLength = headLength;
	}
	/**
	 * @return Returns the headWidth.
	 */
	public float getHeadWidth() {
		return headWidth;
	}
	/**
	 * @param headWidth The headWidth to set.
	 */
	public void setHeadWidth(float headWidth) {
		this.headWidth = headWidth;
	}
	/**
	 * @return Returns the length.
	 */
	public float getLength() {
		return length;
	}
	/**
	 * @param length The length to set.
	 */
	public void setLength(float length) {
		this.length = length;
	}
	/**
	 * @return Returns the shaftWidth.
	 */
	public float getShaftWidth() {
		return shaftWidth;
	}
	/**
	 * @param shaftWidth The shaftWidth to set.
	 */
	public void setShaftWidth(float shaftWidth) {
		this.shaftWidth = shaftWidth;
	}
	/**
	 * @return Returns the doubleSided.
	 */
	public boolean isDoubleSided() {
		return doubleSided;
	}
	/**
	 * @param doubleSided The doubleSided to set.
	 */
	public void setDoubleSided(boolean doubleSided) {
		this.doubleSided = doubleSided;
	}
}

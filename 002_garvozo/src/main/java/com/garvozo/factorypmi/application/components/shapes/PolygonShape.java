package com.garvozo.factorypmi.application.components.shapes;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class PolygonShape extends ShapeDelegate {

	/**
	 * The tool Key for a polygon.
	 */
    public static final String TOOL_KEY = "polygon";
    
    /**
     * Whether the polygon is a star.
     */
    private boolean star = false;
    
    /**
     * The number of vertices (outer points, in the case of a star).
     */
    private int vertices = 3;
    
    /**
     * The normal radius. In the case of a non-star polygon,
     * this is the distance to all the vertices. In the case
     * of a star, this is the tip radius (as opposed to starRadius, below)
     */
    private float radius;

    /** 
     * The angle of the first vertex.
     * @serial
     */
    private double startingAngle;
    
    /** 
     * The star radius, used only when star = true.
     * @serial
     */
    private float starRadius;

    /** 
     * The star starting angle, used only when star = true.
     * @serial
     */
    private double starStartingAngle;
    
    /**
     * The center of the polygon.
     * @serial
     */
    private Point2D center;
    
    /**
     * The calculated GeneralPath representation of the end product.
     */
    private GeneralPath path;
    
    /**
     * Default no-arg constructor. By default, the shape is a non-star
     * polygon with three vertices.
     */
	public PolygonShape() {}
	

	/**
	 * Constructor.
	 * @param star a star, or not.
	 * @param vertices the number of sides to the polygon.
	 * @param radius the distance to (nearest) vertices.
	 * @param startingAngle the angle of the first vertex.
	 * @param starRadius (if star=true) the distance to the recessed vertices.
	 * @param starStartingAngle if a star, the starting angle of the recessed vertices.
	 * @param center the center of the polygon.
	 */
	public PolygonShape(boolean star, int vertices, float radius, double startingAngle, float starRadius, double starStartingAngle, Point2D center) {
        this.star = star;
        this.vertices = vertices;
        this.radius = radius;
        this.startingAngle = startingAngle;
        this.starRadius = starRadius;
        this.starStartingAngle = starStartingAngle;
        this.center = center;
        updateShape();
	}


	public String getToolKey() {
		return TOOL_KEY;
	}


	public boolean isSymmetric() {
		return true;
	}


	public Shape getShape() {
		return path;
	}


	public Point2D getCenterpoint(Rectangle2D bounds, Point2D rv) {
		if (rv==null)
			rv = new Point2D.Double();
		rv.setLocation(center.getX(), center.getY());
		return rv;
	}


	/**
	 * Only moves the shape; a change in size is rejected.
	 */
	public boolean alterShape(Rectangle2D newRect) {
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

	
    public void updateShape() {
		// Vertex angles are in radians, because they are passed to AffineTransform.
		AffineTransform tx = AffineTransform.getRotateInstance(startingAngle);
        int rule = GeneralPath.WIND_NON_ZERO;
        if (path!=null)
            rule = path.getWindingRule();
        path = new GeneralPath(rule);
        Point2D.Float v = new Point2D.Float();
        // The first vertex is (radius, 0) turned through startingAngle about (0,0); the shape is
        // moved to its center at the end.
        v.setLocation(radius, 0);
        tx.transform(v, v);
        path.moveTo(v.x, v.y);
        Point2D.Float v2 = null;
        if (star) {
            v2 = new Point2D.Float();
            v2.setLocation(starRadius, 0);
            // The inner star points start at their own angle and radius, and are interleaved with
            // the outer points.
            tx.setToRotation(starStartingAngle);
            tx.transform(v2, v2);
            path.lineTo(v2.x, v2.y);
        }
        // Each step turns by one full turn divided by vertices, e.g. 5 vertices gives 72 degrees,
        // or 2π/5 radians; vertices of 0 makes the step infinite.
        tx.setToRotation(2.0*Math.PI/vertices);
        // Runs vertices-1 times because the first vertex was already placed by moveTo, and
        // closePath joins the last one back to it.
        for (int c=0; c<vertices-1; c++) {
            // The same rotation turns both v and v2, so the inner points keep their angle offset
            // from the outer ones.
            tx.transform(v, v);
            path.lineTo(v.x, v.y);
            if (star) {
                tx.transform(v2, v2);
                path.lineTo(v2.x, v2.y);
            }
        }
        path.closePath();
        // Move to correct geometry.
        tx.setToTranslation(center.getX(), center.getY());
        path.transform(tx);
    }


	public void translateShape(double dX, double dY) {
		// Moves the shared center object in place and rebuilds the path around it.
		center.setLocation(center.getX()+dX, center.getY()+dY);
        updateShape();
	}


	public GeneralPath convertToPath() {
		return path;
	}


	/**
	 * @return Returns the center.
	 */
	public Point2D getCenter() {
		return center;
	}


	/**
	 * @param center The center to set.
	 */
	public void setCenter(Point2D center) {
		// Like the other setters, this does not rebuild the path; setByCenter does.
		this.center = center;
	}


	/**
	 * @return Returns the radius.
	 */
	public float getRadius() {
		return radius;
	}


	/**
	 * @param radius The radius to set.
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}


	/**
	 * @return Returns the starRadius.
	 */
	public float getStarRadius() {
		return starRadius;
	}


	/**
	 * @param starRadius The starRadius to set.
	 */
	public void setStarRadius(float starRadius) {
		this.starRadius = starRadius;
	}


	/**
	 * @return Returns the starStartingAngle.
	 */
	public double getStarStartingAngle() {
		return starStartingAngle;
	}


	/**
	 * @param starStartingAngle The starStartingAngle to set.
	 */
	public void setStarStartingAngle(double starStartingAngle) {
		this.starStartingAngle = starStartingAngle;
	}


	/**
	 * @return Returns the startingAngle.
	 */
	public double getStartingAngle() {
		return startingAngle;
	}


	/**
	 * @param startingAngle The startingAngle to set.
	 */
	public void setStartingAngle(double startingAngle) {
		this.startingAngle = startingAngle;
	}


	/**
	 * @return Returns the star.
	 */
	public boolean isStar() {
		return star;
	}


	/**
	 * @param star The star to set.
	 */
	public void setStar(boolean star) {
		this.star = star;
	}


	/**
	 * @return Returns the vertices.
	 */
	public int getVertices() {
		return vertices;
	}


	/**
	 * @param verticies The vertices to set.
	 */
	public void setVertices(int verticies) {
		this.vertices = verticies;
	}

	/**
	 * Gets the tip point.
	 * @return the point for the tip.
	 */
	public Point2D getTipPoint() {
		Point2D point = new Point2D.Double(center.getX() + radius, center.getY());
		DrawingUtilities.rotate(startingAngle, center, point);
		return point;
	}

	/**
	 * Gets the star tip point.
	 * @return the point for the tip.
	 */
	public Point2D getStarRadiusPoint() {
		Point2D point = new Point2D.Double(center.getX() + starRadius, center.getY());
		DrawingUtilities.rotate(starStartingAngle, center, point);
		return point;
	}
	
	/**
	 * Sets the center point and rebuilds the shape, keeping all other params
	 * the same.
	 * @param center the new center.
	 */
	public void setByCenter(Point2D center) {
		setCenter(center);
		updateShape();
	}

	public boolean isRotatable() {
		return true;
	}

	
	public void rotate(double angle, Point2D anchor) {
		// The angles are used as radians in updateShape but are reduced with % 360, which keeps a
		// negative sign.
		this.startingAngle = (startingAngle+angle) % 360;
        // The center is moved only when the anchor is not the same point; rotating about the
        // center itself leaves it where it is.
        if (!DrawingUtilities.near(anchor, center, .001))
        	DrawingUtilities.rotate(angle, anchor, center);
        if (isStar()) {
        	this.starStartingAngle = (starStartingAngle+angle) % 360;
        }
        updateShape();
	}
	
}

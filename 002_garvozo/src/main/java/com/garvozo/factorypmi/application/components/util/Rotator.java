package com.garvozo.factorypmi.application.components.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

/**
 * <p><code>Rotator</code> is a class that allows components to be rotated
 * around their center while maintaining their bounding box.
 *
 */
public class Rotator {

	private JComponent master;
	private int degrees;
	private double radians;
	private double modRadians;
	private AffineTransform at;

	/**
	 * Creates a new <code>Rotator</code> instance without a master component.
	 * 
	 * @see #setMaster(JComponent)
	 */
	public Rotator() {
		this(null);
	}
	
	/**
	 * Creates a new <code>Rotator</code> instance, rotating a component.
	 * 
	 * @param master the object to rotate around its center.
	 */
	public Rotator(JComponent master){
		this.master = master;
		setDegrees(0);
	}
	
	/**
	 * Undo a rotation on the supplied graphics object.
	 * 
	 * @param g the graphics object to undo the rotation on.
	 */
	public void reset(Graphics g){
		((Graphics2D) g).setTransform(at);
	}
	
	/**
	 * Rotates the given graphics object around the center of the master. 
	 * 
	 * @param g the graphics who's transform will rotate by the 
	 * specified number of degrees.
	 */
	public void rotate(Graphics g){
		rotate((Graphics2D)g);
	}
	
	/**
	 * Rotates the given graphics object around the center of the master. 
	 * 
	 * @param g2 the graphics who's transform will rotate by the 
	 * specified number of degrees.
	 */
	public void rotate(Graphics2D g2){
		at = g2.getTransform();
		
		// True when the screen values correspond with the model values.
		int turn = (degrees + 360) % 360;
		boolean upright = (turn >= 0 && turn < 90) || (turn >= 180 && turn < 270); 
		
		double w = master.getWidth(), h = master.getHeight();
		
		/* Let the bounding rectangle of the component be ABCD with diagonal 
		 * AC dividing the rectangle into triangles ABC and ADC.  Angle alpha
		 * is formed at A and angle beta is formed at D.  
		 */
		double diag = Math.sqrt(h * h + w * w);
		// A zero width gives atan of infinity, that is pi/2.
		double alpha = Math.atan(h / w);
		double beta = Math.PI / 2 - alpha;
		
		// Height and width of the rotated box's projection, taken from the angle within the
		// current quadrant.
		double rH = diag * Math.sin(alpha + modRadians);
		double rW = diag * Math.sin(beta + modRadians);
		
		double scaleX = (upright ? w : h) / rW;
		double scaleY = (upright ? h : w) / rH;
		
		// The smaller factor makes the rotated content fit inside the original bounds, e.g. a
		// square at 45 degrees scales by about 0.707.
		double scale = Math.min(scaleX, scaleY);
		
		int halfW =  (int) Math.floor(master.getSize().getWidth() / 2), halfH =  (int)Math.floor(master.getSize().getHeight() / 2);

		// Rotate about the center of the master.
		g2.translate(halfW, halfH);
		g2.scale(scale, scale);
		g2.rotate(radians);
		// Scale and rotation are applied about the center, so the content stays centered.
		g2.translate(-halfW, -halfH);
	}

	/**
	 * Get the degrees of rotation for this <code>Rotator</code>
	 * 
	 * @return the degrees of rotation for this <code>Rotator</code>
	 */
	public int getDegrees() {
		return degrees;
	}

	/**
	 * Gets the master component of which is being rotated.
	 * 
	 * @return the master component of which is being rotated.
	 */
	public JComponent getMaster() {
		return master;
	}

	/**
	 * Sets the degrees of rotation for this <code>Rotator</code>.
	 */
	public void setDegrees(int degrees) {
		int oldDegrees = this.degrees;
		// Java's % keeps the sign, so -90 stays -90 and 450 becomes 90.
		this.degrees = degrees % 360;
		
		this.radians = Math.toRadians(this.degrees);
		// The angle within its quadrant, used for the bounding-box sizing in rotate; a negative
		// angle counts as its positive turn, so -30 gives the 60 degrees of 330 in its quadrant.
		this.modRadians = Math.toRadians(this.degrees + 360) % (Math.PI / 2);
		
		if (this.master != null) {
			// Fires the event even when the master is set later; while it is null, no event goes
			// out.
			this.master.firePropertyChange("rotation", oldDegrees, this.degrees);
		}
	}

	/**
	 * Sets the component to rotate.
	 * 
	 * @param component the component to rotate.
	 */
	public void setMaster(JComponent component) {
		this.master = component;
	}
}

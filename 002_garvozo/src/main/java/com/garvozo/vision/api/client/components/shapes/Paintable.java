/*
 * Declares getter and setter pairs for a shape's fill paint, stroke paint and stroke style, as
 * java.awt Paint and Stroke values.
 */
package com.garvozo.vision.api.client.components.shapes;

import java.awt.Paint;
import java.awt.Stroke;

public interface Paintable {
	public Paint getFillPaint();
	
	public void setFillPaint(Paint fillPaint);
	
	public Paint getStrokePaint();
	
	public void setStrokePaint(Paint strokePaint);
	
	public Stroke getStrokeStyle();
	
	public void setStrokeStyle(Stroke strokeStyle);
	
}

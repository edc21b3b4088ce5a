/*
 * Paints a filled triangular arrow that points up or down, or draws nothing, sized from the
 * component given to the constructor rather than from the component it is painted on. The width is
 * 45% of that component's width, forced to be odd, and the height is derived from that width.
 * paintIcon fills a closed GeneralPath in the look-and-feel arrow colour and then puts back the
 * caller's colour and stroke. setArrowType picks the shape used by the next paint.
 */
package com.garvozo.factorypmi.application.components.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Simple solid arrow icon that doesn't get blocky for small sizes.
 * 
 */
public class SolidArrowIcon implements Icon
{
	public static final int ARROW_UP  = 1;
	public static final int ARROW_DOWN = 2;
	public static final int ARROW_OFF = 3;	

	protected Color color;
	int arrowType;
	JComponent component;
	

	public SolidArrowIcon(JComponent comp)
	{
		component = comp;
		// Falls back to dark gray when the look and feel defines no arrow colour.
		color = UIManager.getColor("ArrowButton.arrowColor");
		if(color == null)
			color = Color.DARK_GRAY;
		
        // A new icon points down until setArrowType is called.
        arrowType = ARROW_DOWN; 
	}
	
	public int getIconHeight()
	{
		// Half of the (always odd) width, rounded up.
		return (getIconWidth() + 1) / 2;
	}

	public int getIconWidth()
	{
		// Example: a 40-pixel-wide component gives 18, bumped to 19, so the height is 10; a
		// zero-width component gives 1.
		int w = (int)(component.getWidth()*.45);
		if(w%2 == 0)
			w += 1;
		return w;
	}
	

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2d = (Graphics2D)g;
		// Saved so the shared Graphics is returned to the caller in the state it arrived.
		Color existingColor = g2d.getColor();
		Stroke existingStroke = g2d.getStroke();

		int h = getIconHeight();
		int w = getIconWidth();
		int halfWidth = w/2;

		GeneralPath path = new GeneralPath();
		// Any arrowType other than the three constants also draws nothing.
		switch(arrowType)
		{
			case ARROW_UP:
				g2d.setColor(color);
		        path.moveTo(x, y + h);
		        path.lineTo(x + w, y + h);
		        path.lineTo(x + halfWidth, y);
		        path.closePath();
		        g2d.fill(path);
				break;
			case ARROW_DOWN:
				g2d.setColor(color);
				path.moveTo(x, y);
				path.lineTo(x + w, y);
				path.lineTo(x + halfWidth, y + h);
				path.closePath();
				g2d.fill(path);
				break;
			case ARROW_OFF:
				// draw nothing - i don't see a need to erase in this application.
				break;
		}
		g2d.setStroke(existingStroke);
		g2d.setColor(existingColor);
	}

	public int getArrowType()
	{
		return arrowType;
	}

	public void setArrowType(int ar)
	{
		arrowType = ar;
	}
}

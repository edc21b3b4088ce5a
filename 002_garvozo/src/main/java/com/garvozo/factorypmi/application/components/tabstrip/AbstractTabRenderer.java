package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Base for tab renderers; subclasses dispatch on orientation and draw one tab into the supplied
 * graphics context.
 */
public abstract class AbstractTabRenderer {

	protected abstract void draw(Graphics g, TabComponent tab);

	/**
	 * Responsible for drawing the Tab when it is in a horizontal orientation.
	 * 
	 * @param g		The graphics context to draw
	 */
	protected abstract void drawHorizontal(Graphics g, TabComponent tab);

	/**
	 * Responsible for drawing the Tab when it is in a vertical orientation.
	 * 
	 * @param g		The graphics context to draw
	 */
	protected abstract void drawVertical(Graphics g, TabComponent tab);

	/**
	 * Gets the padding around this tab.
	 */
	public abstract int getPadding();

	public abstract int getLeadingSpace();

    /**
     * The one of four orientations that tabs can take: 0 and 2 are
     * horizontal, 1 and 3 are vertical. Orientations 2 and 3 are drawn
     * mirrored.
     */
    protected int orientation;
    
    /**
     * Flag to indicate that this tab renderer will draw a dividing
     * line.
     */
    protected boolean drawDividingLine;
    
    /**
     * Flag to indicate that this tab renderer is able to handle
     * using a gradient fill when filling its interior.
     */
    protected boolean gradientCapable;
    
    protected int getOrientation() {

        return orientation;
    }
    
    public void setOrientation(int orientation) {

        this.orientation = orientation;
    }
    
    public boolean isDrawDividingLine() {

        return drawDividingLine;
    }
    
    public void setDrawDividingLine(boolean drawDividingLine) {
    
        this.drawDividingLine = drawDividingLine;
    }
    
    public boolean isGradientCapable() {

        return gradientCapable;
    }
    
    public void setGradientCapable(boolean gradientCapable) {
    
        this.gradientCapable = gradientCapable;
    }

    /**
     * Returns null when orientation is outside 0..3. The gradient runs across the tab's depth,
     * start to end: top to bottom for 0, left to right for 1, and reversed for the mirrored
     * orientations 2 and 3.
     */
    protected GradientPaint buildGradient(Rectangle bounds, TabComponent tab) {
        
        Color startColor = tab.isSelected() ? (Color)tab.getTabAttribute(TabAttribute.SELECTED_GRADIENT_START_COLOR) : (Color)tab.getTabAttribute(TabAttribute.UNSELECTED_GRADIENT_START_COLOR);
        Color endColor = tab.isSelected() ? (Color)tab.getTabAttribute(TabAttribute.SELECTED_GRADIENT_END_COLOR) : (Color)tab.getTabAttribute(TabAttribute.UNSELECTED_GRADIENT_END_COLOR);
        
        // Calculate the gradient paint to use, depending on the orientation
        // of the tab strip.
        GradientPaint gradient = null;
        if(orientation == 0) {
         
            // Vertical gradient along the centre line, e.g. bounds 80x30 runs from (40,0) to
            // (40,30).
            gradient = new GradientPaint(bounds.width/2, 0, startColor, bounds.width/2, bounds.height, endColor);
        }
        
        if(orientation == 1) {
         
            gradient = new GradientPaint(0, bounds.height/2, startColor, bounds.width, bounds.height/2, endColor);
        }
        
        if(orientation == 2) {
         
            // Start and end colours are swapped and the end point uses bounds.y rather than 0, so
            // the result depends on the tab's y offset.
            gradient = new GradientPaint(bounds.width/2, bounds.height, endColor, bounds.width/2, bounds.y, startColor);
        }
        
        if(orientation == 3) {
            
            // Runs right to left with colours swapped, the horizontal counterpart of orientation
            // 2.
            gradient = new GradientPaint(bounds.width, bounds.height/2, endColor, 0, bounds.height/2, startColor);
        }
        
        return gradient;
    }
}

package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * DemoStyleTabRenderer is a demo style renderer for the tab component.
 *
 */
public class DemoStyleTabRenderer extends AbstractTabRenderer {

    /**
     * This renderer draws no dividing line and ignores gradients.
     */
    public DemoStyleTabRenderer() {
        drawDividingLine = false;
        gradientCapable = false;
    }

    /**
     * The bounds of this tab when it was drawn.
     */
    private Rectangle bounds;

    /**
     * The bounds of the parent panel when the tab was drawn.
     */
    private Rectangle parentBounds;

    
    @Override
    protected void draw(Graphics g,TabComponent tab)
    {
        // Orientations other than 0..3 fall through the switch and draw nothing.
        switch(orientation)
        {
            case 0:
            case 2:
                drawHorizontal(g,tab);
                break;
            case 1:
            case 3:
                drawVertical(g,tab);
                break;
        }
    }

    @Override
    protected void drawHorizontal(Graphics g,TabComponent tab)
    {
        // Ensure the parent to this component is a tab strip
        assert (tab.getParent().getParent() instanceof PMITabStrip);
        // Assumes the tab sits inside a container whose own parent is a PMITabStrip; otherwise the
        // cast throws ClassCastException.
        PMITabStrip tabStrip = (PMITabStrip)tab.getParent().getParent();

        // Obtain a graphics context
        Graphics2D g2D = (Graphics2D)g;

        // Set proper antialiasing hints
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // Save away the graphics AffineTransform
        AffineTransform defaultTransform = g2D.getTransform();
        
        // Obtain the rounding radius
        int roundingRadius = tabStrip.getRoundingRadius();

        // Calculate the bounds of this tab
        bounds = SwingUtilities.calculateInnerArea(tab,bounds);

        // Get the bounds of the parent again, to handle the case where
        // the parent was resized.
        parentBounds = SwingUtilities.calculateInnerArea((JComponent)tab.getParent(),parentBounds);

        // For orientation 2, setup an upside down coordinate system on the graphics
        // context.
        if(orientation == 2)
        {
            // Flipping y and shifting by the parent's height minus one maps row 0 to the parent's
            // bottom row, so the tab opens downward.
            g2D.scale(1,-1);
            g2D.translate(0,-(tab.getParent().getHeight()-1));
        }

        // Draw the tab
        if(tab.isSelected()) {
            
            // Obtain the background for the selected tab
            Color selectedColor = (Color)tab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR);
            
            // Fill in the tab
            g2D.setColor(selectedColor);
            // The selected fill is one pixel shorter than the unselected fill, and the outline is
            // drawn in the same colour as the fill.
            g2D.fillRoundRect(bounds.x,bounds.y,bounds.width,bounds.height-1,roundingRadius,roundingRadius);

            // Draw the outline for the tab
            g2D.setColor(selectedColor);
            g2D.drawRoundRect(bounds.x,bounds.y,bounds.width-1,bounds.height-1,roundingRadius,roundingRadius);
        }

        else {
            
            // Obtain the background for the unselected tab
            g2D.setColor((Color)tab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));
            // Unselected tabs use the full height and get no outline.
            g2D.fillRoundRect(bounds.x,bounds.y,bounds.width,bounds.height,roundingRadius,roundingRadius);
        }

        // If the mouse is atop the tab, but the tab isn't selected
        if(tab.isMouseHovering() && !tab.isSelected() && tab.isEnabled()) {
            
            // Obtain the hover color
            Color selectedColor = (Color)tab.getTabAttribute(TabAttribute.HOVER_COLOR);

            // Fill in the tab
            g2D.setColor(selectedColor);
            // Hover paints over the unselected fill using the same geometry as the selected tab.
            g2D.fillRoundRect(bounds.x,bounds.y,bounds.width,bounds.height-1,roundingRadius,roundingRadius);

            // Draw the outline for the tab
            g2D.setColor(selectedColor);
            g2D.drawRoundRect(bounds.x,bounds.y,bounds.width-1,bounds.height-1,roundingRadius,roundingRadius);
        }

        // Reset graphics transform
        g2D.setTransform(defaultTransform);
    }

    @Override
    protected void drawVertical(Graphics g, TabComponent tab)
    {
        // Ensure the parent to this component is a tab strip
        assert (tab.getParent().getParent() instanceof PMITabStrip);
        PMITabStrip tabStrip = (PMITabStrip)tab.getParent().getParent();

        // Obtain a graphics context
        Graphics2D g2D = (Graphics2D)g;

        // Save away the graphics AffineTransform
        AffineTransform defaultTransform = g2D.getTransform();
        
        // Obtain the rounding radius
        int roundingRadius = tabStrip.getRoundingRadius();

        // Calculate the bounds of this tab
        bounds = SwingUtilities.calculateInnerArea(tab,bounds);

        // Get the bounds of the parent again, to handle the case where
        // the parent was resized.
        parentBounds = SwingUtilities.calculateInnerArea((JComponent)tab.getParent(),parentBounds);

        // For orientation 3, setup a horizontally mirrored coordinate system on the graphics
        // context.
        if(orientation == 3)
        {
            // Mirrors x, then shifts by the tab width minus one so the shape lands back inside the
            // tab.
            g2D.scale(-1,1);
            g2D.translate(-bounds.width+1,0);
        }


        // Draw the tab
        if(tab.isSelected()) {
            
            // Obtain the background for the selected tab
            Color selectedColor = (Color)tab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR);
            
            // Fill in the tab
            g2D.setColor(selectedColor);
            g2D.fillRoundRect(bounds.x,bounds.y,bounds.width,bounds.height-1,roundingRadius,roundingRadius);

            // Draw the outline of the tab
            g2D.setColor(selectedColor);
            g2D.drawRoundRect(bounds.x,bounds.y,bounds.width-1,bounds.height-1,roundingRadius,roundingRadius);
        }

        else {

            // Obtain the background for the unselected tab
            g2D.setColor((Color)tab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));
            g2D.fillRoundRect(bounds.x,bounds.y,bounds.width,bounds.height,roundingRadius,roundingRadius);
        }

        // If the mouse is atop the tab, but the tab isn't selected
        if(tab.isMouseHovering() && !tab.isSelected() && tab.isEnabled()) {
            
            // Obtain the hover color
            Color selectedColor = (Color)tab.getTabAttribute(TabAttribute.HOVER_COLOR);

            // Fill in the tab
            g2D.setColor(selectedColor);
            g2D.fillRoundRect(bounds.x,bounds.y,bounds.width,bounds.height-1,roundingRadius,roundingRadius);

            // Draw the outline for the tab
            g2D.setColor(selectedColor);
            g2D.drawRoundRect(bounds.x,bounds.y,bounds.width-1,bounds.height-1,roundingRadius,roundingRadius);
        }

        // Reset graphics transform
        g2D.setTransform(defaultTransform);
    }

    @Override
    public int getLeadingSpace()
    {
        // No leading space and no padding; tabs sit flush against each other.
        return 0;
    }

    @Override
    public int getPadding()
    {
        return 0;
    }
}

package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Draws trapezoid folder tabs with rounded top corners and optional gradient fill, outlined with
 * the tab strip's separator stroke.
 */
public class FolderStyleTabRenderer extends AbstractTabRenderer {
    
  private static final float triangleSpacePercentage = 0.15f;
  private static final int distanceFromTop = 3;

  public FolderStyleTabRenderer() {
      
      drawDividingLine = true;
      gradientCapable = true;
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
      switch(orientation)
      {
          case 0:
          case 2: {
              // Bounds must be computed before drawing, because the draw methods read the bounds
              // and parentBounds fields and never compute them.
              bounds = SwingUtilities.calculateInnerArea(tab,bounds);
              parentBounds = SwingUtilities.calculateInnerArea((JComponent)tab.getParent(),parentBounds);
              drawHorizontal(g,tab);
              break;
          }
          case 1:
          case 3: {
              bounds = SwingUtilities.calculateInnerArea(tab,bounds);
              parentBounds = SwingUtilities.calculateInnerArea((JComponent)tab.getParent(),parentBounds);
              drawVertical(g,tab);
              break;
          }
      }
  }

  @Override
  protected void drawHorizontal(Graphics g, TabComponent tab)
  {
      PMITabStrip tabStrip = (PMITabStrip)tab.getParent().getParent();

      // Obtain a graphics context
      Graphics2D g2 = (Graphics2D)g;

      // Set proper antialiasing hints
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      // Save away the graphics AffineTransform
      AffineTransform defaultTransform = g2.getTransform();

      // For orientation 2, setup an upside down coordinate system on the graphics
      // context.
      if(orientation == 2)
      {
          g2.scale(1,-1);
          // The extra 5 matches getPadding and getLeadingSpace, shifting the flipped tab by that
          // amount.
          g2.translate(0,-(tab.getParent().getHeight()-5-1));
      }

      // Width of the slanted side of the tab
      float triWidth = bounds.width*triangleSpacePercentage;

      // Obtain the rounding radius
      int roundingRadius = tabStrip.getRoundingRadius();

      // Create a path object for the top portion of the tab and
      // generate a shape for the hover/selected styles.
      Point2D.Float p1 = new Point2D.Float(0, bounds.height);
      Point2D.Float firstCornerControl = new Point2D.Float(triWidth, distanceFromTop);
      Point2D.Float secondCornerControl = new Point2D.Float(bounds.width-triWidth, distanceFromTop);
      Point2D.Float p4 = new Point2D.Float(bounds.width, bounds.height);

      // Evaluated as atan(triWidth/height - 3); with width 100 and height 30 that is atan(0.5 - 3)
      // = atan(-2.5).
      double theta = Math.atan(triWidth/bounds.height-distanceFromTop);

      // Calculate the corner offsets
      double x = roundingRadius * (Math.cos(theta));
      double y = roundingRadius * (Math.sin(theta));
      Point2D.Float firstCornerStart = new Point2D.Float(firstCornerControl.x-(float)x, firstCornerControl.y-(float)y);
      Point2D.Float firstCornerEnd = new Point2D.Float(firstCornerControl.x+roundingRadius, firstCornerControl.y);

      Point2D.Float secondCornerStart = new Point2D.Float(secondCornerControl.x-roundingRadius, secondCornerControl.y);
      Point2D.Float secondCornerEnd = new Point2D.Float(secondCornerControl.x+(float)x, secondCornerControl.y-(float)y);

      GeneralPath path = new GeneralPath();
      // Starting and ending at twice the height pushes the open side past the tab's bottom edge,
      // so no bottom edge shows inside the tab.
      path.moveTo(p1.x, p1.y*2);

      path.lineTo(firstCornerStart.x, firstCornerStart.y);
      path.quadTo(firstCornerControl.x, firstCornerControl.y, firstCornerEnd.x, firstCornerEnd.y);

      path.lineTo(secondCornerStart.x, secondCornerStart.y);
      path.quadTo(secondCornerControl.x, secondCornerControl.y, secondCornerEnd.x, secondCornerEnd.y);

      path.lineTo(p4.x, p4.y*2);

      path.closePath();

      // Draw the tab
       if(tab.isSelected()) {

           // Obtain the background for the selected tab
           g2.setColor((Color)tab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR));

           // Determine if we will use a gradient paint for the tab's interior.
           if((Boolean)tab.getTabAttribute(TabAttribute.USE_SELECTED_GRADIENT))
                g2.setPaint(buildGradient(bounds,tab));

       }
       else {

           // Obtain the background for the unselected tab
           g2.setColor((Color)tab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));

           // Determine if we will use a gradient paint for the tab's interior.
          if((Boolean)tab.getTabAttribute(TabAttribute.USE_UNSELECTED_GRADIENT))
               g2.setPaint(buildGradient(bounds,tab));
       }

      // Fill the interior of the tab and outline it using the tab strip's
      // separator settings.
      float separatorThickness = tabStrip.getSeparatorThickness();
      Color separatorColor = tabStrip.getSeparatorColor();
      // getColor still returns the last solid colour even after a gradient paint is set.
      Color defaultColor = g2.getColor();
      Stroke separatorStroke = new BasicStroke(separatorThickness);
      Stroke defaultStroke = g2.getStroke();


      // Draw the shape
      g2.fill(path);
      g2.setStroke(separatorStroke);
      g2.setColor(separatorColor);
      g2.draw(path);
      g2.setStroke(defaultStroke);
      // This restores only the colour; any gradient paint is not reinstated.
      g2.setColor(defaultColor);

      // If the mouse is atop an enabled tab
      if(tab.isEnabled() && tab.isMouseHovering()) {

          // Draw the background for the hover style
          Rectangle2D highlightRect = new Rectangle2D.Float(bounds.x,bounds.y,bounds.width,10);
          // Hover colour is applied to a 10px strip along the top of the tab.
          g2.setColor((Color)tab.getTabAttribute(TabAttribute.HOVER_COLOR));

          // Set the clipping bounds
          AffineTransform scaleTransform = new AffineTransform();
          // Clips to the tab path stretched 1.5x vertically. The clip is never reset, so it
          // persists on g2 after this method returns.
          scaleTransform.scale(1.0,1.5);
          Shape clipShape = path.createTransformedShape(scaleTransform);
          g2.setClip(clipShape);
          g2.fill(highlightRect);
      }

      // Reset graphics transform
      g2.setTransform(defaultTransform);
  }

  @Override
  protected void drawVertical(Graphics g, TabComponent tab)
  {
      PMITabStrip tabStrip = (PMITabStrip)tab.getParent().getParent();

      // Obtain a graphics context
      Graphics2D g2 = (Graphics2D)g;

      // Save the default AffineTransform
      AffineTransform defaultTransform = g2.getTransform();

      // For orientation 3, setup a horizontally mirrored coordinate system on the graphics
      // context.
      if(orientation == 3) {
          
          g2.scale(-1,1);
          // Mirrors x around the tab width, the same scheme as DemoStyleTabRenderer.
          g2.translate(-bounds.width+1,0);
      }

      // In vertical mode the slanted sides run along the height, so the fraction applies to the
      // height.
      float triWidth = bounds.height*triangleSpacePercentage;
      int roundingRadius = tabStrip.getRoundingRadius();

      // Create a path object for the portion of the tab
      Point2D.Float p1 = new Point2D.Float(bounds.width, bounds.height);
      Point2D.Float firstCornerControl = new Point2D.Float(distanceFromTop, bounds.height-triWidth);
      // bounds.x is added here and used as the y of p4, so a non-zero inner x shifts the shape.
      Point2D.Float secondCornerControl = new Point2D.Float(bounds.x+distanceFromTop, triWidth);
      Point2D.Float p4 = new Point2D.Float(bounds.width, bounds.x);

      // Parenthesised correctly here, unlike the horizontal case: atan(triWidth/(width - 3)).
      double theta = Math.atan(triWidth/(bounds.width-distanceFromTop));

      // Calculate the corner offsets
      double x = roundingRadius * (Math.cos(theta));
      double y = roundingRadius * (Math.sin(theta));
      Point2D.Float firstCornerStart = new Point2D.Float(firstCornerControl.x+(float)x, firstCornerControl.y+(float)y);
      Point2D.Float firstCornerEnd = new Point2D.Float(firstCornerControl.x, firstCornerControl.y-roundingRadius);

      Point2D.Float secondCornerStart = new Point2D.Float(secondCornerControl.x, secondCornerControl.y+roundingRadius);
      Point2D.Float secondCornerEnd = new Point2D.Float(secondCornerControl.x+(float)x, secondCornerControl.y-(float)y);

      GeneralPath path = new GeneralPath();
      // The open side sits at twice the width, the vertical counterpart of the horizontal
      // doubling.
      path.moveTo(p1.x*2, p1.y);

      path.lineTo(firstCornerStart.x, firstCornerStart.y);
      path.quadTo(firstCornerControl.x, firstCornerControl.y, firstCornerEnd.x, firstCornerEnd.y);

      path.lineTo(secondCornerStart.x, secondCornerStart.y);
      path.quadTo(secondCornerControl.x, secondCornerControl.y, secondCornerEnd.x, secondCornerEnd.y);

      path.lineTo(p4.x*2, p4.y);

      path.closePath();

      // Draw the tab
      if(tab.isSelected()) {

          // Obtain the background for the selected tab
          g2.setColor((Color)tab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR));

          if((Boolean)tab.getTabAttribute(TabAttribute.USE_SELECTED_GRADIENT))
                g2.setPaint(buildGradient(bounds,tab));
      }

      else {

          // Obtain the background for the unselected tab
          g2.setColor((Color)tab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));

          if((Boolean)tab.getTabAttribute(TabAttribute.USE_UNSELECTED_GRADIENT))
                g2.setPaint(buildGradient(bounds,tab));
      }

      // Fill the interior of the tab and outline it using the tab strip's
      // separator settings.
      float separatorThickness = tabStrip.getSeparatorThickness();
      Color separatorColor = tabStrip.getSeparatorColor();
      Color defaultColor = g2.getColor();
      Stroke separatorStroke = new BasicStroke(separatorThickness);
      Stroke defaultStroke = g2.getStroke();

      // Draw the shape
      g2.fill(path);
      g2.setStroke(separatorStroke);
      g2.setColor(separatorColor);
      g2.draw(path);
      g2.setStroke(defaultStroke);
      g2.setColor(defaultColor);

      // If the mouse is atop an enabled tab
      if(tab.isEnabled() && tab.isMouseHovering()) {

          // Draw the background for the hover style
          Rectangle2D highlightRect = new Rectangle2D.Float(bounds.x,bounds.y,10,bounds.height);

          // Set the clipping bounds
          AffineTransform scaleTransform = new AffineTransform();
          // Stretches the clip 1.5x horizontally to cover the 10px hover strip at the left edge.
          scaleTransform.scale(1.5,1.0);
          Shape clipShape = path.createTransformedShape(scaleTransform);
          g2.setClip(clipShape);

          g2.setColor((Color)tab.getTabAttribute(TabAttribute.HOVER_COLOR));
          g2.fill(highlightRect);
      }

      // Reset graphics transform
      g2.setTransform(defaultTransform);
  }
 
  @Override
  public int getLeadingSpace()
  {
      // Matches the 5px offset used when flipping orientation 2.
      return 5;
  }

  @Override
  public int getPadding()
  {
      return 5;
  }
}

/*
 * Paints a regular polygon, or a star with alternating outer and inner points, inscribed in an
 * ellipse that fills the component's inner area less a 2-pixel margin. It then optionally fills,
 * outlines and labels the shape. Fill, outline, stroke, paint, rotation, label and text colour
 * come from PMIShape. This class adds the vertex count, star mode and inner spoke ratio, and each
 * of their setters repaints.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.SwingUtilities;

/**
 * A regular polygon or star shape.
 */
@PropertyAmendments(
		removals = @PropRemoved("antialias"),
		renames = {}
)
public class PMIPolygon extends PMIShape {

    // vertices counts the outer points, and setVertices keeps it at least 3. spokeRatio scales the
    // ellipse radii for the star's inner points, so 0.4 puts them at 40% of the outer radii.
    int vertices = 3;
    boolean star = false;
    double spokeRatio = 0.4;
    
    
    // Reused between paints, because calculateInnerArea fills and returns the given rectangle when
    // it is non-null.
    private Rectangle rect;

    @Override
    protected void paintComponent(Graphics graphics) {
        
    	Graphics2D g = (Graphics2D) graphics;
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        
        rect = SwingUtilities.calculateInnerArea(this, rect);
        rect.x += 2;
        rect.y += 2;
        rect.width -= 4;
        rect.height -= 4;
        // Ellipse semi-axes. Dividing by 2.0 keeps half pixels, so a width of 45 gives 22.5, while
        // the translate below uses integer halves.
        double halfWidth = rect.width / 2.0f, halfHeight = rect.height / 2.0f;

        g.translate(rect.x + rect.width / 2, rect.y + rect.height / 2);
        double pi2 = Math.PI * 2;
        double sA = halfWidth * spokeRatio;
        double sB = halfHeight * spokeRatio;

        GeneralPath path = new GeneralPath();
        // A star doubles the point count. For example, 5 vertices give 10 points, 36 degrees
        // apart.
        int numVerts = vertices * (star ? 2 : 1);
        double step = pi2 / numVerts;
        // Starts at the top (-90 degrees) plus the rotation in degrees. A triangle's points sit at
        // -90, 30 and 150 degrees, and index 0 is always an outer point.
        double angle = -Math.PI / 2 + Math.toRadians(getRotation());
        float x = (float) (halfWidth * Math.cos(angle));
        float y = (float) (halfHeight * Math.sin(angle));
        path.moveTo(x, y);
        for (int v = 1; v < numVerts; v++) {
            angle += step;
            // Odd indices are pulled in to the spoke radii, so outer and inner points alternate
            // around the star.
            if (star && (v % 2) == 1) {
                x = (float) (sA * Math.cos(angle));
                y = (float) (sB * Math.sin(angle));
            } else {
                x = (float) (halfWidth * Math.cos(angle));
                y = (float) (halfHeight * Math.sin(angle));
            }
            path.lineTo(x, y);
        }
        path.closePath();

        if (isFill()) {
            Paint paint = createPaint(Math.max(halfWidth, halfHeight), 0, 0);
            g.setPaint(paint);
            g.fill(path);
        }
        if (isOutline()) {
            g.setStroke(getStroke());
            g.setColor(getForeground());
            g.draw(path);
        }

        if (label != null && label.length() > 0) {
            g.setFont(getFont());
            g.setColor(textColor);
            FontMetrics fm = g.getFontMetrics();
            // Centres the label horizontally on the origin and puts its baseline half the ascent
            // below it, which roughly centres the text vertically.
            g.drawString(label, -fm.stringWidth(label) / 2, fm.getAscent() / 2);
        }

        // Restores the transform and stroke that were changed above.
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
    }

    public double getSpokeRatio() {
        return spokeRatio;
    }

    public void setSpokeRatio(double spokeRatio) {
        // Repaints but fires no property change event.
        this.spokeRatio = spokeRatio;
        repaint();
    }

    public boolean isStar() {
        return star;
    }

    public void setStar(boolean star) {
        boolean old = this.star;
        this.star = star;
        repaint();
        firePropertyChange("star", old, star);
    }

    public int getVertices() {
        return vertices;
    }

    public void setVertices(int vertices) {
        // The clamp runs before the old value is read, so setVertices(2) stores 3 and the event
        // reports 3 as the new value.
        vertices = Math.max(3, vertices);
        int old = this.vertices;
        this.vertices = vertices;
        repaint();
        firePropertyChange("vertices", old, vertices);
    }
}

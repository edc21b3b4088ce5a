/*
 * Paints a rounded tab background, a separator outline and an optional hover or selection ring for
 * one TabComponent, reading colours and flags from the tab's TabAttribute values and sizes from
 * the enclosing PMITabStrip. draw picks a vertical or horizontal routine by orientation. Each
 * routine mirrors the Graphics2D transform for the opposite side, draws, then restores the saved
 * transform. The two Rectangle fields carry state from one paint call to the next.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SimpleTabRenderer extends AbstractTabRenderer {
    /**
     * Passed back into SwingUtilities.calculateInnerArea, which fills a non-null rectangle in
     * place, so the same instance is refilled on every paint rather than newly allocated.
     */
    private Rectangle bounds;
    private Rectangle parentBounds;

    public SimpleTabRenderer() {
        this.drawDividingLine = true;
        this.gradientCapable = true;
    }

    @Override
    protected void draw(Graphics g, TabComponent tab) {
        // Orientations 1 and 3 take the vertical routine; 0, 2 and any other value take the
        // horizontal one.
        switch (orientation) {
        case 1:
        case 3:
            drawVertical(g, tab);
            break;
        default:
            drawHorizontal(g, tab);
        }
    }

    @Override
    protected void drawHorizontal(Graphics g, TabComponent tab) {
        // The tab must sit two levels below a PMITabStrip; with assertions disabled, any other
        // grandparent fails at the cast below instead.
        assert (tab.getParent().getParent() instanceof PMITabStrip);
        PMITabStrip tabStrip = (PMITabStrip) tab.getParent().getParent();
        Graphics2D g2D = (Graphics2D) g;

        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        AffineTransform defaultTransform = g2D.getTransform();

        int roundingRadius = tabStrip.getRoundingRadius();

        // Inner area means the tab's bounds minus its border insets, so every shape below lies
        // inside the border.
        bounds = SwingUtilities.calculateInnerArea(tab, bounds);
        parentBounds = SwingUtilities.calculateInnerArea((JComponent) tab.getParent(), parentBounds);

        // Mirror the tab vertically for orientation 2
        if (orientation == 2) {
            g2D.scale(1, -1);
            // After the flip, y maps to (parentHeight - 6) - y; with a parent 40 high, tab row 0
            // lands at 34, so the tab's top edge is drawn at the bottom.
            g2D.translate(0, -(tab.getParent().getHeight() - 5 - 1));
        }

        if (tab.isSelected()) {
            g2D.setColor((Color) tab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR));
            // setPaint replaces the solid colour just set, so the gradient wins whenever the flag
            // is true.
            if ((Boolean) tab.getTabAttribute(TabAttribute.USE_SELECTED_GRADIENT)) {
                g2D.setPaint(buildGradient(bounds, tab));
            }
        } else {
            g2D.setColor((Color) tab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));
            if ((Boolean) tab.getTabAttribute(TabAttribute.USE_UNSELECTED_GRADIENT)) {
                g2D.setPaint(buildGradient(bounds, tab));
            }
        }

        // Make our border accommodate the thickness with insets
        float separatorThickness = tabStrip.getSeparatorThickness();
        Color separatorColor = tabStrip.getSeparatorColor();

        // This holds the tab background colour just chosen, so the restore after the separator
        // returns to the fill colour, not to the caller's colour.
        Color defaultColor = g2D.getColor();

        Stroke separatorStroke = new BasicStroke(separatorThickness);
        Stroke defaultStroke = g2D.getStroke();

        // Inset by half the stroke so a thick separator stays inside the tab. Example: bounds
        // 0,0,100x30, thickness 2, radius 10 gives x=1, y=1, width 98, height 60. The doubled
        // height pushes the lower corners 30 pixels past the tab's bottom edge, so only the top
        // corners round within the tab.
        RoundRectangle2D rr = new RoundRectangle2D.Float(bounds.x + separatorThickness / 2,
                bounds.y + separatorThickness / 2,
                bounds.width - separatorThickness / 2 - 1,
                bounds.height * 2,
                roundingRadius, roundingRadius);


        g2D.fill(rr);

        g2D.setStroke(separatorStroke);
        g2D.setColor(separatorColor);
        // The outline uses the raw bounds without the half-stroke inset, again doubled in height
        // so its bottom edge falls outside the tab.
        g2D.drawRoundRect(bounds.x, bounds.y, bounds.width - 1,
                bounds.height * 2,
                roundingRadius, roundingRadius);

        g2D.setStroke(defaultStroke);
        g2D.setColor(defaultColor);


        /* Now to draw the hover border */
        // Only enabled tabs get the hover border
        if (tab.isEnabled()) {
            // Disabled tabs get no ring even when selected; enabled tabs get it when hovered or
            // selected.
            if (tab.isMouseHovering() || tab.isSelected()) {
                // Make our border accommodate the thickness with insets
                g2D.setColor((Color) tab.getTabAttribute(TabAttribute.HOVER_COLOR));
                g2D.setStroke(new BasicStroke(1.5f));

                // Inset a further 1.5 pixels from the fill and drawn with radius one less. Using
                // the example above: x=2.5, y=2.5, width 100 - 1 - 4 = 95, height 60, radius 9.
                rr = new RoundRectangle2D.Float(bounds.x + separatorThickness / 2 + 1.5f,
                        bounds.y + separatorThickness / 2 + 1.5f,
                        bounds.width - separatorThickness / 2 - (3f + separatorThickness / 2),
                        bounds.height * 2,
                        roundingRadius - 1, roundingRadius - 1);

                g2D.draw(rr);
            }
        }

        // Undoes the mirroring scale and translate so later painting on this Graphics is not
        // flipped.
        g2D.setTransform(defaultTransform);
    }

    @Override
    protected void drawVertical(Graphics g, TabComponent tab) {
        bounds = SwingUtilities.calculateInnerArea(tab, bounds);

        PMITabStrip tabStrip = (PMITabStrip) tab.getParent().getParent();
        Graphics2D g2D = (Graphics2D) g;
        AffineTransform defaultTransform = g2D.getTransform();

        int roundingRadius = tabStrip.getRoundingRadius();

        // Mirror the tab horizontally for orientation 3
        if (orientation == 3) {
            g2D.scale(-1, 1);
            // After the flip, x maps to (width - 1) - x; for a tab 80 wide, column 0 lands at 79,
            // so the rounded side faces the other way.
            g2D.translate(-bounds.width + 1, 0);
        }

        if (tab.isSelected()) {
            g2D.setColor((Color) tab.getTabAttribute(TabAttribute.SELECTED_BACKGROUND_COLOR));
            if ((Boolean) tab.getTabAttribute(TabAttribute.USE_SELECTED_GRADIENT)) {
                g2D.setPaint(buildGradient(bounds, tab));
            }
        } else {
            g2D.setColor((Color) tab.getTabAttribute(TabAttribute.UNSELECTED_BACKGROUND_COLOR));
            if ((Boolean) tab.getTabAttribute(TabAttribute.USE_UNSELECTED_GRADIENT)) {
                g2D.setPaint(buildGradient(bounds, tab));
            }
        }

        // Make our border accommodate the thickness with insets
        float separatorThickness = tabStrip.getSeparatorThickness();
        Color separatorColor = tabStrip.getSeparatorColor();

        Color defaultColor = g2D.getColor();

        Stroke separatorStroke = new BasicStroke(separatorThickness);
        Stroke defaultStroke = g2D.getStroke();

        // Here the width is doubled instead of the height, pushing the right-hand corners past the
        // tab's right edge so only the left corners round within the tab.
        RoundRectangle2D rr = new RoundRectangle2D.Float(bounds.x + separatorThickness / 2,
                bounds.y + separatorThickness / 2,
                bounds.width * 2,
                bounds.height - separatorThickness / 2 - 1,
                roundingRadius, roundingRadius);

        g2D.fill(rr);

        g2D.setStroke(separatorStroke);
        g2D.setColor(separatorColor);
        // The outline runs 10 pixels wider than the tab so its right edge also falls outside the
        // tab.
        g2D.drawRoundRect(bounds.x, bounds.y,
                bounds.width + 10,
                bounds.height - 1,
                roundingRadius, roundingRadius);

        g2D.setStroke(defaultStroke);
        g2D.setColor(defaultColor);


        /* Now to draw the hover border */
        // Only enabled tabs get the hover border
        if (tab.isEnabled()) {
            if (tab.isMouseHovering() || tab.isSelected()) {
                // Make our border accommodate the thickness with insets
                g2D.setColor((Color) tab.getTabAttribute(TabAttribute.HOVER_COLOR));
                g2D.setStroke(new BasicStroke(1.5f));

                rr = new RoundRectangle2D.Float(bounds.x + separatorThickness / 2 + 1.5f,
                        bounds.y + separatorThickness / 2 + 1.5f,
                        bounds.width * 2,
                        bounds.height - separatorThickness / 2 - (3f + separatorThickness / 2),
                        roundingRadius - 1, roundingRadius - 1);

                g2D.draw(rr);
            }
        }

        g2D.setTransform(defaultTransform);
    }

    @Override
    public int getLeadingSpace() {
        return 5;
    }

    @Override
    public int getPadding() {
        return 5;
    }
}

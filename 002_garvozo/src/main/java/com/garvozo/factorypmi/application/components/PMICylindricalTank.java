/*
 * Paints a stylised cylindrical tank whose liquid level comes from the ranged base class's fill
 * percentage. All shapes are first built in unscaled component coordinates: top ellipse, body,
 * front and back bottom arcs, liquid box and level ellipse. The graphics are then shifted and
 * scaled to fit inside the insets and rotated by the Rotator. Text for percent and value/capacity
 * is optionally drawn centred, stacked when both are shown. Setters store the property and
 * repaint; the two colour setters ignore null and fire property changes.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.Rotator;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.vision.api.client.components.model.AbstractRangedComponent;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BoundedRangeModel;

/**
 * <p>A Stylized Tank that can be used to display numeric quantities normalized to a supplied capacity
 * The View is really a collection or stylized renderings
 * The height of the top and bottom ellipses is computed from the width of the component.</p>
 */
@PropertyAmendments(
    removals = {@PropRemoved("enabled"), @PropRemoved("antialias")},
    renames = {}
)
public class PMICylindricalTank extends AbstractRangedComponent implements DesignerInitializable {

    private static final String PROP_LIQUIDCOLOR = "liquidColor";
    private static final String PROP_TANKCOLOR = "tankColor";

    protected Color tankColor = Color.GREEN;
    protected Color liquidColor = Color.GREEN.darker().darker();
    protected Color fontColor = Color.black;

    protected boolean showPercent = true;
    protected boolean showValue = false;

    protected boolean antiAlias = true;
    protected String units = "";

    protected Rotator rotator = new Rotator(this);

    // Ellipse half-height is the width divided by this ratio, so a wider tank gets flatter-looking
    // ends relative to its height only through width.
    private static final int RATIO = 15; // ratio of width to ellipse height

    // Dashes are 6 units drawn and 3 skipped, used for the hidden back halves of the bottom and
    // level ellipses.
    private static final Stroke dashedStroke = new BasicStroke(
        1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{6.0f, 3.0f}, 0.0f
    );

    public PMICylindricalTank(){
        setPreferredSize(new Dimension(138, 163));
        setOpaque(false);
    }

    @Override
    public void initialize() {
        setTankColor(new Color(213,213,213));
        setLiquidColor(new Color(125,144,213));
    }

    /**
     * Set to true to show the percent full as a label inside the tank
     */
    public void setShowPercent(boolean show) {
        showPercent = show;
        repaint();
    }

    /**
     * True to show percent
     */
    public boolean isShowPercent() {
        return showPercent;
    }

    /**
     * Provided here for compatibility.
     */
    @Deprecated
    public void setModel(BoundedRangeModel model) {
        // A null model is ignored; otherwise only its maximum (as capacity) and value are copied.
        if (model != null) {
            setCapacity(model.getMaximum());
            setValue(model.getValue());
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        final double w = getSize().getWidth();
        final double h = getSize().getHeight();

        final double x = 1.0;
        final double y = 1.0;
        // Integer ratio but double width, so this divides in floating point: at the preferred
        // width 138 it gives 138/15 - 1 = 8.2, making the end ellipses 16.4 tall.
        final double ellipseHeight = (w / RATIO) - y;

        // tank top ellipse
        final Shape topEllipse = new Ellipse2D.Double(x, y, w, 2 * ellipseHeight);

        // tank left line
        final Shape leftLine = new Line2D.Double(x, ellipseHeight, x, h - ellipseHeight);

        // tank right line
        final Shape rightLine = new Line2D.Double(x + w, ellipseHeight, x + w, h - ellipseHeight);

        // bottom, two halves,- tidier that way
        final Shape bottomArc1 = new Arc2D.Double(x, h - (2 * ellipseHeight), w, 2 * ellipseHeight, 0.0, 180.0, Arc2D.OPEN);
        // In Arc2D angles, 0 to 180 is the upper (back) half and 180 to 360 the lower (front) half
        // of each ellipse.
        final Shape bottomArc2 = new Arc2D.Double(x, h - (2 * ellipseHeight), w, 2 * ellipseHeight, 180.0, 180.0, Arc2D.OPEN);

        // level, two halves of the ellipse
        final double levelPercent = getFillAsPercent();
        // The level ellipse's top travels from the bottom ellipse's top at 0% down to 0 at 100%.
        // For example, at 163 by 138 and 50%, 0.5 × (163 - 16.4) = 73.3, putting the level centre
        // at 81.5, mid-height.
        final double levelHeight = (1.0 - levelPercent) * (h - (2 * ellipseHeight));
        final Shape levelArc1 = new Arc2D.Double(x, levelHeight, w, 2 * ellipseHeight, 0.0, 180.0, Arc2D.OPEN);
        final Shape levelArc2 = new Arc2D.Double(x, levelHeight, w, 2 * ellipseHeight, 180.0, 180.0, Arc2D.OPEN);

        // tank main
        final Shape tankRect = new Rectangle2D.Double(x, ellipseHeight, w, h - (2 * ellipseHeight));
        // liquid box
        final Shape liquidRect = new Rectangle2D.Double(x, levelHeight + ellipseHeight, w, h - (levelHeight + (2
            * ellipseHeight) - 1.0));
        // tank bottom ellipse
        final Shape bottomEllipse = new Ellipse2D.Double(x, h - (2 * ellipseHeight), w, 2 * ellipseHeight);
        // level ellipse
        final Shape levelEllipse = new Ellipse2D.Double(x, levelHeight, w, 2 * ellipseHeight);

        final Graphics2D g2 = (Graphics2D)g;

        // save the default transform
        final AffineTransform defaultTransform = g2.getTransform();
        // The insets plus one pixel shift the origin, and the scale factors shrink the drawing to
        // the remaining area. With no insets and width 138 that is (138 - 2) / 138 ≈ 0.986; the
        // 0.01 floor keeps them positive.
        g2.translate(getInsets().left + 1, getInsets().top + 1);
        // keep the scale factors positive even when the insets exceed the size
        final double scaleWidthNonZero = Math.max((w - 2 - getInsets().right - getInsets().left) / w, 0.01);
        final double scaleHeightNonZero = Math.max((h - 2 - getInsets().top - getInsets().bottom) / h, 0.01);
        g2.scale(scaleWidthNonZero, scaleHeightNonZero);

        // Rotation is applied after translate and scale, so it acts in the already fitted
        // coordinate space.
        rotator.rotate(g2);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // fill tank
        g2.setPaint(new GradientPaint((float)(w * 0.35), (float)ellipseHeight, tankColor, (float)w,
            (float)ellipseHeight, tankColor.darker(), true)
        );
        g2.fill(tankRect);

        // Only the front half of the bottom is filled with the tank paint; the liquid fill drawn
        // next covers the body up to the level.
        g2.fill(bottomArc2);

        g2.setPaint(tankColor.brighter());
        g2.fill(topEllipse);

        // draw liquid
        g2.setPaint(new GradientPaint((float)(w * 0.35), (float)ellipseHeight, liquidColor, (float)w,
            (float)ellipseHeight, liquidColor.darker(), true)
        );
        // Both gradients run horizontally from 35% of the width to the right edge and are cyclic,
        // giving the rounded shading.
        g2.fill(liquidRect);
        g2.fill(bottomEllipse);
        g2.setPaint(liquidColor.brighter());
        g2.fill(levelEllipse);

        // Outlines are drawn after all fills so the edges stay on top of the liquid.
        g2.setPaint(getForeground().darker());
        g2.draw(topEllipse);

        //tank outline
        g2.draw(bottomArc2);
        g2.draw(leftLine);
        g2.draw(rightLine);
        g2.draw(levelArc2);

        // the dashed back arcs are skipped when a very short tank is rotated

        final Stroke oldStroke = g2.getStroke();
        g2.setStroke(dashedStroke);
        // Only positive rotation counts here; negative rotations still draw the dashed arcs on
        // short tanks.
        final boolean dashedLineIsGoingToExplode = (h <= 10.0 && getRotation() > 0);
        if (!dashedLineIsGoingToExplode) {
            g2.draw(bottomArc1);
            g2.draw(levelArc1);
        }

        if (isShowPercent()) {
            g2.setPaint(getFontColor());
            g2.setFont(getFont());

            final String toDraw = percentFormatter.format(levelPercent);
            // Integer positions from the unscaled height: with height 163 and font height 16 the
            // base line is 81 + 8 = 89. When both texts show, percent moves up to 79 and the value
            // text down to 99.
            int yPos = ((getHeight() / 2) + (g2.getFontMetrics().getHeight() / 2));
            if (isShowValue()) {
                // move up
                yPos -= g2.getFontMetrics().getHeight() / 2 + 2;
            }
            g2.drawString(toDraw, (int)((w / 2) - (g2.getFontMetrics().stringWidth(toDraw) / 2)), yPos
            );
        }

        if (isShowValue()) {
            g2.setFont(getFont());
            g2.setPaint(getFontColor());

            final String unitDisplay = String.format("%s / %s %s",
                valueFormatter.format(value), valueFormatter.format(capacity), getUnits());

            int yPos = ((getHeight() / 2) + (g2.getFontMetrics().getHeight() / 2));
            if (isShowPercent()) {
                // move down
                yPos += g2.getFontMetrics().getHeight() / 2 + 2;
            }
            g2.drawString(unitDisplay, (int)(w / 2) - (g2.getFontMetrics().stringWidth(
                unitDisplay
            ) / 2), yPos
            );
        }
        // Stroke and transform are restored because the Graphics object is passed on after this
        // component paints.
        g2.setStroke(oldStroke);

        // restore default transform
        g2.setTransform(defaultTransform);
    }

    public Color getLiquidColor() {
        return liquidColor;
    }

    public Color getTankColor() {
        return tankColor;
    }

    public void setLiquidColor(Color color) {
        // A null colour is ignored, leaving the previous colour and firing no event.
        if (color != null) {
            Color oldColor = liquidColor;
            liquidColor = color;
            repaint();
            firePropertyChange(PROP_LIQUIDCOLOR, oldColor, color);
        }
    }

    public void setTankColor(Color color) {
        if (color != null) {
            Color oldColor = tankColor;
            tankColor = color;
            repaint();
            firePropertyChange(PROP_TANKCOLOR, oldColor, color);
        }
    }

    public boolean isShowValue() {
        return showValue;
    }

    public void setShowValue(boolean show) {
        showValue = show;
        repaint();
    }

    public String getUnits() {
        return TranslationUtils.t(this, units);
    }

    public void setUnits(String unitName) {
        if (unitName == null) {
            // Null units become empty, so the value text ends with just a space and no unit.
            unitName = "";
        }
        units = unitName;
        repaint();
    }

    public boolean isAntiAlias() {
        // Anti-aliasing is always switched on in paintComponent, so this reports true regardless
        // of setAntiAlias.
        return true;
    }

    @SuppressWarnings("EmptyMethod")
    public void setAntiAlias(boolean ignored) {}

    public int getRotation() {
        return rotator.getDegrees();
    }

    public void setRotation(int degrees) {
        rotator.setDegrees(degrees);
        repaint();
    }

    public Color getFontColor() {
        return fontColor;
    }

    public void setFontColor(Color color) {
        if (color != null) {
            fontColor = color;
            repaint();
        }
    }
}

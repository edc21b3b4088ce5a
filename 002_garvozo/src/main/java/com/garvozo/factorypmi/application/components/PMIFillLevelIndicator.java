package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.vision.api.client.components.model.AbstractRangedComponent;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * A rectangle that fills with the foreground color in proportion to value / capacity, for example
 * behind a tank cutaway. The level grows from the side chosen by the orientation; the surface of
 * the level can be drawn as liquid waves and the fill as a 3D gradient. The percentage and the
 * value with capacity and units can be written over it.
 */
@PropertyAmendments(
    removals = {@PropRemoved("enabled")},
    renames = {}
)
public class PMIFillLevelIndicator extends AbstractRangedComponent {

    public static final int ORIENTATION_BOTTOM_TO_TOP = 0;
    public static final int ORIENTATION_LEFT_TO_RIGHT = 1;
    public static final int ORIENTATION_TOP_TO_BOTTOM = 2;
    public static final int ORIENTATION_RIGHT_TO_LEFT = 3;

    protected int orientation = ORIENTATION_BOTTOM_TO_TOP;
    protected String units = "";
    protected boolean showValue = false;
    protected boolean showPercent = true;
    protected boolean gradient = true;
    protected boolean waves = false;
    protected int waveLength = 20;
    protected int waveHeight = 4;
    protected Color fontColor = Color.BLACK;

    private Rectangle area = null;

    public PMIFillLevelIndicator() {
        setPreferredSize(new Dimension(60, 150));
        // The background is filled only when its alpha is above zero, so whatever lies behind must
        // be able to show through.
        setOpaque(false);
        setForeground(new Color(125, 144, 213));
        setBackground(new Color(213, 213, 213));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing goes to a copy, so the hint and paint set here don't reach the caller's
        // Graphics. The copy is disposed on both exits.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The shape, paint and text helpers read this field, so it must be set before they run. It
        // excludes the border insets.
        area = SwingUtilities.calculateInnerArea(this, area);
        if (area.width <= 0 || area.height <= 0) {
            g2.dispose();
            return;
        }

        Color bg = getBackground();
        if (bg != null && bg.getAlpha() > 0) {
            g2.setColor(bg);
            g2.fill(area);
        }

        double percent = getFillAsPercent();
        if (percent > 0) {
            g2.setPaint(createFillPaint());
            g2.fill(createLevelShape(percent));
        }

        paintText(g2, percent);
        g2.dispose();
    }

    /**
     * The filled part of the inner area. It is built for a level growing upward in a rectangle
     * whose "height" runs along the growth direction, then turned into the real orientation.
     */
    protected Shape createLevelShape(double percent) {
        boolean vertical = orientation == ORIENTATION_BOTTOM_TO_TOP || orientation == ORIENTATION_TOP_TO_BOTTOM;
        double length = vertical ? area.height : area.width;
        double across = vertical ? area.width : area.height;
        // Example: a 150 px tall bottom-to-top indicator at 0.4 fills 60 px up from the bottom
        // edge.
        double level = length * percent;

        GeneralPath path = new GeneralPath();
        path.moveTo(0, 0);
        path.lineTo(across, 0);
        // A zero wave length would divide by zero in the sine, and a full level keeps a flat edge.
        if (waves && waveLength > 0 && waveHeight > 0 && percent < 1.0) {
            // The surface is a sine wave around the level, one period per waveLength pixels,
            // clamped so it never pokes below the bottom or above the top.
            double amplitude = waveHeight / 2.0;
            // Stepping back from across to 0 in 1 px steps traces the surface from the far corner,
            // so closePath returns to the origin. Example: waveLength 20 and waveHeight 4 swing
            // the surface 2 px either side of the level, repeating every 20 px.
            for (double x = across; x >= 0; x -= 1) {
                double y = level + Math.sin(2 * Math.PI * x / waveLength) * amplitude;
                path.lineTo(x, Math.max(0, Math.min(length, y)));
            }
        } else {
            path.lineTo(across, level);
            path.lineTo(0, level);
        }
        path.closePath();

        // Upward-growing local coordinates: (a, l) with l measured from the growth side.
        AffineTransform tx = new AffineTransform();
        switch (orientation) {
            case ORIENTATION_LEFT_TO_RIGHT:
                // l runs along x from the left edge, a along y.
                tx.translate(area.x, area.y);
                // The matrix (0, 1, 1, 0) swaps the axes, so local (a, l) lands at (l, a). The
                // level then runs along x from the left edge, and the across direction runs along
                // y.
                tx.concatenate(new AffineTransform(0, 1, 1, 0, 0, 0));
                break;
            case ORIENTATION_TOP_TO_BOTTOM:
                tx.translate(area.x, area.y);
                break;
            case ORIENTATION_RIGHT_TO_LEFT:
                tx.translate(area.x + area.width, area.y);
                // The matrix (0, 1, -1, 0) maps local (a, l) to (-l, a). With the origin on the
                // right edge, the level grows leftward.
                tx.concatenate(new AffineTransform(0, 1, -1, 0, 0, 0));
                break;
            case ORIENTATION_BOTTOM_TO_TOP:
            default:
                // Flipping y after moving the origin to the bottom edge measures the level upward.
                // Any orientation value outside 0..3 is also drawn this way.
                tx.translate(area.x, area.y + area.height);
                tx.scale(1, -1);
                break;
        }
        return tx.createTransformedShape(path);
    }

    /**
     * The foreground color, or with gradient on a 3D shading across the level: lighter a third of
     * the way in, darker at the far side.
     */
    protected java.awt.Paint createFillPaint() {
        Color fill = getForeground();
        if (!gradient) {
            return fill;
        }
        boolean vertical = orientation == ORIENTATION_BOTTOM_TO_TOP || orientation == ORIENTATION_TOP_TO_BOTTOM;
        if (vertical) {
            // The gradient is cyclic: brightest 35% across, darkest at the far edge, and mirrored
            // before the first point. Example: with x 0 and width 100, x = 0 is 35/65 of the way
            // to dark. Both points share y, so the shading varies across the width, not with the
            // level.
            float x1 = (float) (area.x + area.width * 0.35);
            return new GradientPaint(x1, 0, fill.brighter(), area.x + area.width, 0, fill.darker(), true);
        } else {
            float y1 = (float) (area.y + area.height * 0.35);
            return new GradientPaint(0, y1, fill.brighter(), 0, area.y + area.height, fill.darker(), true);
        }
    }

    protected void paintText(Graphics2D g2, double percent) {
        if (!showPercent && !showValue) {
            return;
        }
        g2.setFont(getFont());
        g2.setColor(fontColor);
        FontMetrics fm = g2.getFontMetrics();
        String percentText = percentFormatter.format(percent);
        // trim drops the trailing space when units are empty.
        String valueText = String.format("%s / %s %s", valueFormatter.format(value), valueFormatter.format(capacity), getUnits()).trim();

        int lineHeight = fm.getHeight();
        // This baseline centers the text's ascent and descent on the middle. Example: area y 0,
        // height 100, ascent 12, descent 3 gives 50 + 6 - 1 = 55.
        int centerY = area.y + area.height / 2 + fm.getAscent() / 2 - fm.getDescent() / 2;
        // With both labels, the baselines sit half a line above and below that center, so the pair
        // stays centered.
        if (showPercent && showValue) {
            drawCentered(g2, fm, percentText, centerY - lineHeight / 2);
            drawCentered(g2, fm, valueText, centerY + lineHeight / 2);
        } else if (showPercent) {
            drawCentered(g2, fm, percentText, centerY);
        } else {
            drawCentered(g2, fm, valueText, centerY);
        }
    }

    private void drawCentered(Graphics2D g2, FontMetrics fm, String s, int y) {
        Rectangle2D b = fm.getStringBounds(s, g2);
        // Text wider than the area overhangs both sides equally.
        g2.drawString(s, (float) (area.x + (area.width - b.getWidth()) / 2), y);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        int old = this.orientation;
        this.orientation = orientation;
        firePropertyChange("orientation", old, orientation);
        repaint();
    }

    public String getUnits() {
        // Units are stored raw and translated on every read.
        return TranslationUtils.t(this, units);
    }

    public void setUnits(String units) {
        // A null unit name is stored as empty so the value label never shows "null".
        this.units = units == null ? "" : units;
        repaint();
    }

    public boolean isShowValue() {
        return showValue;
    }

    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
        repaint();
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
        repaint();
    }

    public boolean isGradient() {
        return gradient;
    }

    public void setGradient(boolean gradient) {
        this.gradient = gradient;
        repaint();
    }

    public boolean isWaves() {
        return waves;
    }

    public void setWaves(boolean waves) {
        this.waves = waves;
        repaint();
    }

    public int getWaveLength() {
        return waveLength;
    }

    public void setWaveLength(int waveLength) {
        this.waveLength = waveLength;
        repaint();
    }

    public int getWaveHeight() {
        return waveHeight;
    }

    public void setWaveHeight(int waveHeight) {
        this.waveHeight = waveHeight;
        repaint();
    }

    public Color getFontColor() {
        return fontColor;
    }

    public void setFontColor(Color fontColor) {
        // A null color is ignored; the previous one is kept and no event is fired.
        if (fontColor != null) {
            Color old = this.fontColor;
            this.fontColor = fontColor;
            firePropertyChange("fontColor", old, fontColor);
            repaint();
        }
    }
}

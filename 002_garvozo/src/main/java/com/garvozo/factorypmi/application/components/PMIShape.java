/*
 * Holds the styling that shape components share (line width and dash style, fill and outline
 * flags, label, text color, rotation, cursor and gradient settings) and turns it into the Stroke
 * and Paint a renderer needs. Setters validate or clamp their input, store it and request a
 * repaint, and some fire property-change events. Those that set line width, style or dash pattern
 * also call updateStroke, so getStroke returns a stroke built from the current values. createPaint
 * builds a new Paint on each call from the background, gradient color, type, angle, length and
 * repeat flag.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.PaintingUtils;
import com.garvozo.ignition.client.util.gui.RoundGradientPaint;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Point2D;

public class PMIShape extends AbstractVisionComponent {
	public static final int STYLE_PLAIN = 0;

    public static final int STYLE_DASHED = 1;

    public static final int GRADIENT_OFF = 0;

    public static final int GRADIENT_LINEAR = 1;

    public static final int GRADIENT_SPHERE = 2;

    boolean antiAlias = true;

    float lineWidth = 1f;

    int lineStyle = STYLE_PLAIN;

    /**
     * Text form of the dash pattern; strokeValues holds its parsed numbers, and both are replaced
     * together only when parsing succeeds.
     */
    String strokePattern = "3,3";

    boolean fill = true;

    boolean outline = true;

    int rotation = 0;

    String label = "";

    Color textColor = Color.black;

    int gradientType = GRADIENT_OFF;

    /**
     * Multiplier applied to the size given to createPaint; its setter clamps it to 0 or more.
     */
    double gradientLength = 1;


    int gradientAngle = 0;

    boolean gradientRepeat = true;

    Color gradientColor = Color.gray;

    private Stroke stroke = new BasicStroke(1f);

    private float[] strokeValues = new float[] {3f, 3f};

    /**
     * The cursor to use when this component is moused over
     */
    protected int cursorCode = 0;

    public PMIShape() {
        // These calls go through the overridden setters below, so they repaint and fire change
        // events like any later call.
        setForeground(Color.black);
        setBackground(Color.white);
        setPreferredSize(new Dimension(100, 100));
        setOpaque(false);
    }

    /**
     * Utility for creating paint instances. Typically used from within rendering methods.
     * The returned paint object will be an instance of <code>RoundGradientPaint</code> if
     * the gradient type is <code>GRADIENT_SPHERE</code>, a <code>GradientPaint</code> if
     * the gradient type is <code>GRADIENT_LINEAR</code>, or a flat <code>Color</code>
     * (the background) in all other cases.
     *
     * @param boundingSize scaled by the gradient length to give the length of the gradient
     * @param centerX x coordinate where the gradient starts
     * @param centerY y coordinate where the gradient starts
     * @return a gradient <code>Paint</code> instance to use with colored shape rendering.
     */
    protected Paint createPaint(double boundingSize, int centerX, int centerY) {
        Paint paint = null;
        // With boundingSize 100 and gradientLength 0.5 the gradient is 50 units long.
        float gradLength = (float)(boundingSize * gradientLength);
        switch(gradientType) {
            case GRADIENT_LINEAR: {
                // The end point lies gradLength away at gradientAngle degrees: angle 0 with length
                // 50 ends at (centerX + 50, centerY), angle 90 at about (centerX, centerY + 50),
                // which is below on screen. With gradientRepeat true the colors cycle past the end
                // point, otherwise they hold the end colors.
                float gX = (float)(gradLength * Math.cos(Math.toRadians(gradientAngle)));
                float gY = (float)(gradLength * Math.sin(Math.toRadians(gradientAngle)));
                paint = new GradientPaint(centerX, centerY, getBackground(),
                        centerX + gX, centerY + gY, getGradientColor(), gradientRepeat);
                break;
            }
            case GRADIENT_SPHERE: {
                paint = new RoundGradientPaint(centerX, centerY, getBackground(),
                        new Point2D.Double(0, gradLength), getGradientColor());
                break;
            }
            default: {
                // Any other type, GRADIENT_OFF included, yields the flat background color.
                paint = getBackground();
            }
        }

        return paint;
    }

    @Override
    public int getCursorCode() {
        return cursorCode;
    }

    @Override
    public void setCursorCode(int cursorCode) {
        // 0 to 13 is the range of java.awt.Cursor's predefined cursor constants; other codes are
        // ignored with no change and no event.
        if (cursorCode >= 0 && cursorCode <= 13) {
            int old = this.cursorCode;
            this.cursorCode = cursorCode;
            setCursor(Cursor.getPredefinedCursor(cursorCode));
            firePropertyChange("cursorCode", old, cursorCode);
        }
    }

    protected Stroke getStroke() {
        return stroke;
    }

    public boolean isAntiAlias() {
        return true;
    }

    public void setAntiAlias(boolean antiAlias) {
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int lineStyle) {
        // Only the two known styles are accepted; the field is set before updateStroke because
        // updateStroke reads it through getLineStyle.
        if (lineStyle == STYLE_PLAIN || lineStyle == STYLE_DASHED) {
            int oldStyle = this.lineStyle;
            this.lineStyle = lineStyle;
            updateStroke();
            repaint();
            firePropertyChange("lineStyle", oldStyle, lineStyle);
        }
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        float oldWidth = this.lineWidth;
        this.lineWidth = lineWidth;
        updateStroke();
        repaint();
        firePropertyChange("lineWidth", oldWidth, lineWidth);
    }

    public String getStrokePattern() {
        return strokePattern;
    }

    public void setStrokePattern(String strokePattern) {
        try {
            // Parsing comes first, so if it throws, both the pattern text and strokeValues keep
            // their old values and the message is shown through ErrorUtil instead of being
            // rethrown.
            strokeValues = PaintingUtils.parseDashPattern(strokePattern);
            this.strokePattern = strokePattern;
            updateStroke();
            repaint();
        } catch (Exception ex) {
            ErrorUtil.showError(ex.getMessage());
        }
    }

    private void updateStroke() {
        if (getLineStyle() == STYLE_DASHED) {
            // Butt caps end each dash exactly at its pattern length, and strokeValues is the dash
            // array starting at phase 0; the plain style uses BasicStroke's defaults.
            stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                    1, strokeValues, 0f);
        } else {
            stroke = new BasicStroke(lineWidth);
        }
    }

    public boolean isFill() {
        return fill;
    }

    public void setFill(boolean fill) {
        this.fill = fill;
        repaint();
    }

    @Override
    public void setBackground(Color bg) {
        Color old = getBackground();
        // Repaint and event happen only when TypeUtilities.equals reports a different color, so
        // setting the same color again does nothing.
        if (!TypeUtilities.equals(old, bg)) {
            super.setBackground(bg);
            repaint();
            firePropertyChange("background", old, bg);
        }
    }

    @Override
    public void setForeground(Color fg) {
        Color old = getForeground();
        if (!TypeUtilities.equals(old, fg)) {
            super.setForeground(fg);
            repaint();
            firePropertyChange("foreground", old, fg);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        repaint();
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        // The sign is kept by %, so -450 becomes -90.
        this.rotation = rotation % 360;
        repaint();
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
        repaint();
    }

    public Color getGradientColor() {
        return gradientColor;
    }

    public void setGradientColor(Color gradientColor) {
        Color oldColor = this.gradientColor;
        this.gradientColor = gradientColor;
        repaint();
        firePropertyChange("gradientColor", oldColor, gradientColor);
    }

    public double getGradientLength() {
        return gradientLength;
    }

    public void setGradientLength(double gradientLength) {
        // Negative lengths are clamped to 0.
        this.gradientLength = Math.max(0, gradientLength);
        repaint();
    }

    public boolean isGradientRepeat() {
        return gradientRepeat;
    }

    public void setGradientRepeat(boolean gradientRepeat) {
        this.gradientRepeat = gradientRepeat;
        repaint();
    }

    public int getGradientType() {
        return gradientType;
    }

    public void setGradientType(int gradientType) {
        // Only GRADIENT_OFF through GRADIENT_SPHERE are accepted; other values are ignored without
        // a repaint.
        if (gradientType >= GRADIENT_OFF && gradientType <= GRADIENT_SPHERE) {
            this.gradientType = gradientType;
            repaint();
        }
    }

    public int getGradientAngle() {
        return gradientAngle;
    }

    public void setGradientAngle(int gradientAngle) {
        // Reduced modulo 360 with the sign kept, so 450 becomes 90.
        this.gradientAngle = gradientAngle % 360;
        repaint();
    }

    public boolean isOutline() {
        return outline;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
        repaint();
    }
}

package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.SimpleBoundColorAdapter;
import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.SelfBinder;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.SwingUtilities;

/**
 * A light rail signal with one or two lights, a tail and a stand, drawn next to a text label.
 * The light colors are driven by the light states through color translation tables.
 */
public class PMILightrailSignal extends AbstractVisionComponent implements SelfBinder {

    public static final int ORIENTATION_LEFT = 0;
    public static final int ORIENTATION_RIGHT = 1;

    public static final int TEXT_ABOVE = 0;
    public static final int TEXT_BELOW = 1;
    public static final int TEXT_RIGHT = 2;
    public static final int TEXT_LEFT = 3;

    public static final int LIGHTS_ONE = 1;
    public static final int LIGHTS_TWO = 2;

    protected int lineWidth = 2;
    protected int lightDiameter = 16;

    protected int orientation = ORIENTATION_LEFT;
    protected int textSignalGap = 4;

    protected int textPosition = TEXT_ABOVE;

    protected int lights = LIGHTS_ONE;
    protected Color lightOneColor = Color.gray;
    protected Color lightTwoColor = Color.gray;
    protected int lightOneState = 0;
    protected int lightTwoState = 0;

    protected String label = "";

    protected int rotation = 0;
    protected boolean antiAlias = true;

    public PMILightrailSignal() {
        setPreferredSize(new Dimension(50, 50));
    }
    
    @Override
    public void setName(String newName) {
        String name = getName();
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parentComp = (VisionContainer) getParent();
            try {
                parentComp.vetoableChange(new PropertyChangeEvent(this, "name", name, newName));
            } catch (PropertyVetoException ex) {
                return;
            }
            super.setName(newName);
        } else {
            super.setName(newName);
        }
        // With no label set, the signal shows its name, so a rename must also refresh the
        // displayed string.
        if (label == null || label.length() == 0) {
            displayString = newName;
            repaint();
        }
    }
    /**
     * Shown until a name or label is assigned.
     */
    private String displayString = "NOT SET";
    /**
     * Must be rebuilt whenever lineWidth changes, as setLineWidth does.
     */
    private BasicStroke stroke = new BasicStroke(lineWidth);

    /**
     * Paints the model with current values.
     * @param g The java.awt.Graphics handle of the host Vision Panel.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        //innersize represents the area we have to do work in.
        Rectangle innersize = SwingUtilities.calculateInnerArea(this, null);

        // adjust the innersize down by the line thickness.
        innersize.height = innersize.height - (lineWidth * 2);
        // Both sides lose one line width so the outlines fit inside the component; with 50x50, no
        // insets and width 2, the area is 46x46.
        innersize.width = innersize.width - (lineWidth * 2);

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);

        if (rotation != 0) {
          int cx = (int) Math.floor(getSize().getWidth() / 2.0d);
          int cy = (int) Math.floor(getSize().getHeight() / 2.0d);
          g2.translate(cx, cy);
          g2.rotate(Math.toRadians(rotation));
          g2.translate(-cx, -cy);
        }

        // The transform is saved after the rotation, so restoring it at the end keeps the rotation
        // and drops only the inner-area translation.
        AffineTransform origTx = g2.getTransform();
        // The origin moves in by lineWidth - 1 so strokes centred on the shape edges are not
        // clipped.
        g2.translate(innersize.x + (lineWidth - 1), innersize.y + (lineWidth - 1));

        g2.setFont(getFont());
        int tailLength = (int) Math.round(lightDiameter * 0.8d);

        int halfheight = (int) (innersize.height / 2d);
        int halfwidth = (int) (innersize.width / 2d);

        int drawX, drawY;

        // get the width of the string
        int stringwidth = g2.getFontMetrics().stringWidth(displayString);

        // time to position the string...
        // first get the horizontal
        int signalWidth = (lightDiameter * lights) + tailLength + lineWidth;
        // Total signal width is the lights plus the tail plus one line width; with diameter 16,
        // one light and tail round(12.8) = 13, that is 16 + 13 + 2 = 31.
        int signalHeight = lightDiameter;

        if (textPosition == TEXT_ABOVE || textPosition == TEXT_BELOW) {
            // center justified if above or below
            drawX = (int) (halfwidth - (stringwidth / 2d));
        } else if (textPosition == TEXT_RIGHT) {
            // placed just right of the signal
            drawX = (int) (halfwidth + (signalWidth / 2d) + textSignalGap);
        } else {
            //text should be right justified and shoved to the left as far as possible
            drawX = (int) (halfwidth - (signalWidth / 2d) - textSignalGap - stringwidth);
        }

        // now time to figure out the Y coord. This is easy for TEXT_LEFT/RIGHT and for TEXT_BELOW
        if (textPosition == TEXT_ABOVE) {
            // The text baseline is lifted by the descent so the descenders end at the centre line,
            // above the signal.
            drawY = halfheight - g2.getFontMetrics().getDescent();
        } else if (textPosition == TEXT_BELOW) {
            // Below: the baseline is one ascent plus the gap under the centre line, so the signal
            // drawn above the centre does not overlap the text.
            drawY = halfheight + (g2.getFontMetrics().getAscent() + textSignalGap);
        } else {
            //if it's LEFT or RIGHT, then the text will be centered vertically
            //regardless of where the signal is...
            drawY = (int) (halfheight + (g2.getFontMetrics().getAscent() / 2d));
        }

        g2.setColor(Color.black);
        g2.drawString(displayString, drawX, drawY);

        // the signal is always centered horizontally
        
        Line2D stand;
        Line2D tail;
        Ellipse2D light1;
        Ellipse2D light2;
        
        // The signal is always centred horizontally; for a 46-wide area and a 31-wide signal, x =
        // 23 - 15.5 = 7.
        drawX = (int) (halfwidth - (signalWidth / 2d));

        // handle the other cases for Y position...
        if (textPosition == TEXT_ABOVE) {
            // the top of the signal is below the text
            drawY = halfheight + textSignalGap;
        } else if (textPosition == TEXT_BELOW) {
            // we need to fit the signal between being centered on the label
            // (not the y coord of the label) and the bottom of the label.
            drawY = halfheight - signalHeight;
        } else {
            // whether right or left, the signal should be vertically centered
            // on the label.
            drawY = (int) (halfheight - (signalHeight / 2d));
        }

        float halfD = (float) (lightDiameter / 2d);
        
        if (orientation == ORIENTATION_LEFT) {
            // lights on the left, then the tail and the stand to the right
            light1 = new Ellipse2D.Float(drawX, drawY, lightDiameter, lightDiameter);
            // Both light shapes are always built, but light2 is painted only when lights is
            // LIGHTS_TWO.
            light2 = new Ellipse2D.Float(drawX + lightDiameter, drawY, lightDiameter, lightDiameter);
            // The tail starts after the last light and sits at the light's vertical middle.
            tail = new Line2D.Float((drawX + (lightDiameter * lights)), drawY + halfD, drawX + (lightDiameter * lights) + tailLength, drawY + halfD);
            // The stand is a vertical line one diameter tall at the tail's far end.
            stand = new Line2D.Float(drawX + (lightDiameter * lights) + tailLength, drawY, drawX + (lightDiameter * lights) + tailLength, drawY + lightDiameter);
        } else {
            // this is ORIENTATION_RIGHT
            int rightSide = drawX + signalWidth;
            
            // Mirrored: the lights are anchored to the right edge and the stand is at the left
            // edge of the signal box.
            light1 = new Ellipse2D.Float(rightSide - lightDiameter, drawY, lightDiameter, lightDiameter);
            light2 = new Ellipse2D.Float(rightSide - (lightDiameter * 2), drawY, lightDiameter, lightDiameter);
            tail = new Line2D.Float(drawX, drawY + halfD, drawX + tailLength, drawY + halfD);
            stand = new Line2D.Float(drawX, drawY, drawX, drawY + lightDiameter);
        }
        
        // draw the lights first, so the border actually surrounds them
        g2.setColor(lightOneColor);
        g2.fill(light1);

        // Any value other than 2, including 0, draws one light.
        if (lights == LIGHTS_TWO) {
            g2.setColor(lightTwoColor);
            g2.fill(light2);
        }
        
        // Outlines are stroked after the fill so the black border is not covered by the light
        // colour.
        g2.setStroke(stroke);
        g2.setColor(Color.black);
        g2.draw(stand);
        g2.draw(tail);
        g2.draw(light1);
        
        if (lights == LIGHTS_TWO) {
            g2.draw(light2);
        }
        
        //Here we do the transform back so any subsequently
        //drawn stuff won't get the rotation transform.
        g2.setTransform(origTx);
    }
    
    /**
     * Used to create any awt binding adapters that this component represents.
     */
    @Override
    public void installBindings(InteractionController controller) {
        SimpleBoundColorAdapter sa = new SimpleBoundColorAdapter();
        // The adapter maps the integer light state to a colour through the table and writes it to
        // lightOneColor.
        sa.setTargetPropertyDynamic(false);
        sa.setTargetPropertyName("lightOneColor");
        sa.setValueClass(Color.class);
        sa.setTarget(this);
        sa.setMode(2);
        ColorStateTable table = new ColorStateTable();
        
        table.getStates().clear();
        // States 0 to 4 are fixed colours; state 5 alternates red and gray with the 750 value, and
        // other states have no entry.
        table.getStates().put(new Integer(0), new ColorState(Color.GRAY));
        table.getStates().put(new Integer(1), new ColorState(Color.red));
        table.getStates().put(new Integer(2), new ColorState(Color.yellow));
        table.getStates().put(new Integer(3), new ColorState(Color.green));
        table.getStates().put(new Integer(4), new ColorState(Color.white));
        table.getStates().put(new Integer(5), new ColorState(Color.red, Color.gray, true, 750));
        
        sa.setTranslationTable(table);
        // Seeded with the current state so the colour is right before the first state change.
        sa.setValue(new Integer(getLightOneState()));
        sa.getInteraction().setSourceProperty("lightOneState");
        sa.getInteraction().setSource(this);
        controller.setPropertyAdapter(this, "lightOneColor", sa);

        // Second Light adapter
        sa = new SimpleBoundColorAdapter();
        sa.setTargetPropertyDynamic(false);
        sa.setTargetPropertyName("lightTwoColor");
        sa.setValueClass(Color.class);
        sa.setTarget(this);
        sa.setMode(2);
        
        table = new ColorStateTable();
        table.getStates().clear();
        table.getStates().put(new Integer(0), new ColorState(Color.GRAY));
        table.getStates().put(new Integer(1), new ColorState(Color.red));
        table.getStates().put(new Integer(2), new ColorState(Color.yellow));
        table.getStates().put(new Integer(3), new ColorState(Color.green));
        table.getStates().put(new Integer(4), new ColorState(Color.white));
        table.getStates().put(new Integer(5), new ColorState(Color.red, Color.gray, true, 750));

        sa.setTranslationTable(table);
        // Same mapping for the second light, driven by lightTwoState.
        sa.setValue(new Integer(getLightTwoState()));
        sa.getInteraction().setSourceProperty("lightTwoState");
        sa.getInteraction().setSource(this);
        controller.setPropertyAdapter(this, "lightTwoColor", sa);
    }

    public int getLightDiameter() {
        return lightDiameter;
    }

    public void setLightDiameter(int lightDiameter) {
        this.lightDiameter = lightDiameter;
        repaint();
    }

    public Color getLightOneColor() {
        return lightOneColor;
    }

    public void setLightOneColor(Color lightOneColor) {
        Color old = this.lightOneColor;
        this.lightOneColor = lightOneColor;
        repaint();
        // repaint is queued before the event fires; because painting is deferred, the new colour
        // is already stored when it runs.
        firePropertyChange("lightOneColor", old, lightOneColor);
    }

    public int getLightOneState() {
        return lightOneState;
    }

    public void setLightOneState(int lightOneState) {
        int oldState = this.lightOneState;
        this.lightOneState = lightOneState;
        // This only fires the event; the colour changes through the bound adapter set up in
        // installBindings.
        firePropertyChange("lightOneState", oldState, lightOneState);
    }

    public int getLights() {
        return lights;
    }

    public void setLights(int lights) {
        // Values other than 1 or 2 are not rejected; painting handles them as one light, but the
        // width math uses the raw value.
        this.lights = lights;
        repaint();
    }

    public Color getLightTwoColor() {
        return lightTwoColor;
    }

    public void setLightTwoColor(Color lightTwoColor) {
        Color old = this.lightTwoColor;
        this.lightTwoColor = lightTwoColor;
        repaint();
        firePropertyChange("lightTwoColor", old, lightTwoColor);
    }

    public int getLightTwoState() {
        return lightTwoState;
    }

    public void setLightTwoState(int lightTwoState) {
        int oldState = this.lightTwoState;
        this.lightTwoState = lightTwoState;
        firePropertyChange("lightTwoState", oldState, lightTwoState);
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidths) {
        this.lineWidth = lineWidths;
        // The stroke is rebuilt here because paintComponent uses the cached stroke, not lineWidth
        // directly.
        stroke = new BasicStroke(lineWidth);
        repaint();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        repaint();
    }

    public int getTextPosition() {
        return textPosition;
    }

    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
        repaint();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        // An empty or null label falls back to the component name for display, and the label
        // itself stays empty.
        if (label == null || label.length() <= 0) {
            //if they set the label to null or empty string, just display the Signal name.
            this.displayString = getName();
        } else {
            this.displayString = label;
        }
        repaint();
    }

    public int getTextSignalGap() {
        return textSignalGap;
    }

    public void setTextSignalGap(int signalGap) {
        this.textSignalGap = signalGap;
        repaint();
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        // Reduced modulo 360; the sign of the input is kept.
        this.rotation = rotation % 360;
        repaint();
    }
    
    public boolean isAntiAlias() {
        // Painting always enables antialiasing; the setter does nothing.
        return true;
    }

    public void setAntiAlias(boolean value) {
        //Indeed.
    }
}

/*
 * Draws a linear gauge for one process value: a track from rangeLo to rangeHi, shaded bands for
 * the desired range and for the alarm and interlock limits, a triangle marking the process value,
 * a diamond marking the setpoint and an optional number label. Each piece is a child component
 * placed by the inner Layout, which turns a value into a pixel offset along the panel's long side
 * and swaps axes when the panel is not taller than wide. Children only paint themselves from
 * colors and the stroke held in the panel's fields, so a color setter just recolors or repaints a
 * child. Setters that move a limit or the process value call evalAlarms, which recomputes the six
 * active flags, recolors the alarm bands and fires change events, then revalidate so the layout
 * runs again.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.testing.ComponentTestHarness;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Although antialias is listed as a removed property, every child still turns antialiasing on when
 * it paints.
 */
@SuppressWarnings("UnusedDeclaration")
@PropertyAmendments(removals = @PropRemoved("antialias"), renames = {})
public class MovingAnalogIndicator extends AbstractVisionPanel {

    // Ends of the scale. calcYValue rejects any value outside rangeLo..rangeHi, so if rangeLo is
    // set above rangeHi, no band or marker can be placed on the track.
    private double rangeHi = 100;
    private double rangeLo = 0;

    // A null limit means its band is parked off screen and its active flag is false. The hi limits
    // span up to rangeHi and the lo limits span down from rangeLo.
    private Double hiInterlock = null;
    private Double hihiAlarm = null;
    private Double hiAlarm = 90.0;
    private Double desiredHi = 65.0;
    private Double desiredLo = 40.0;
    private Double loAlarm = 10.0;
    private Double loloAlarm = null;
    private Double loInterlock = null;

    // A null processValue blanks the label and clears every alarm flag. A null setpointValue hides
    // the diamond.
    private Double processValue = 50.0;
    private Double setpointValue = null;

    private boolean showValue = false;

    // The pattern is kept beside the compiled numberFormat so that localeChanged can rebuild the
    // format from it.
    private String valueFormat = "#,##0";

    private Color valueColor = Color.BLACK;

    private Color rangeFill = TypeUtilities.toColor("#DDDDDD");
    private Color rangeStroke = Color.DARK_GRAY;

    private Color desiredRangeColor = TypeUtilities.toColor("#B8DAFF");

    // Level 2 colors the hi and lo bands and level 1 colors hihi and lolo while active; inactive
    // covers all four otherwise.
    private Color inactiveAlarmColor = Color.GRAY;
    private Color level2AlarmColor = Color.YELLOW;
    private Color level1AlarmColor = Color.RED;

    // evalAlarms never recolors the interlock bands, so they keep this color whether or not their
    // flag is set.
    private Color interlockColor = Color.BLACK;

    private Color valueFill = Color.GRAY;
    private Color valueStroke = Color.BLACK;

    private Color setpointFill = Color.GRAY;
    private Color setpointStroke = Color.DARK_GRAY;

    // A width of zero or less turns off outlines in drawShape. The width also sets how far each
    // child shrinks its drawing area.
    private float strokeWidth = 1;
    private boolean reverseIndicatorLocation = false;

    // These flags are written only by evalAlarms; their public setters do nothing.
    private boolean hiAlarmActive = false;
    private boolean hihiAlarmActive = false;
    private boolean hiInterlockActive = false;

    private boolean loAlarmActive = false;
    private boolean loloAlarmActive = false;
    private boolean loInterlockActive = false;

    private Stroke stroke = DrawingUtilities.THIN_LINE;
    private NumberFormat numberFormat = new DecimalFormat(valueFormat);


    // Swing paints children from the highest index down, so the track, added last, is painted
    // first and the PV triangle, added first, ends up on top. Hihi is painted over hi, interlocks
    // over hihi, and the desired band over all of these.
    public MovingAnalogIndicator() {
        super(false);
        setLayout(new Layout());
        setOpaque(false);

        valueLabel = new JLabel("50");
        valueLabel.setVisible(false);
        valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        valueLabel.setFont(new Font("Dialog", Font.BOLD, 11));

        add(indicator = new PVIndicator());
        add(valueLabel);
        add(setpointIndicator = new SPIndicator());
        add(desiredRange = new Range("desired"));

        add(hiInterlockRange = new Range("hiInterlock"));
        add(loInterlockRange = new Range("loInterlock"));

        add(hihiRange = new Range("hihi"));
        add(loloRange = new Range("lolo"));

        add(hiRange = new Range("hi"));
        add(loRange = new Range("lo"));

        add(track = new Range("track"));


        desiredRange.setBackground(desiredRangeColor);
        hiRange.setBackground(inactiveAlarmColor);
        loRange.setBackground(inactiveAlarmColor);
        hihiRange.setBackground(inactiveAlarmColor);
        loloRange.setBackground(inactiveAlarmColor);
        hiInterlockRange.setBackground(interlockColor);
        loInterlockRange.setBackground(interlockColor);
        track.setBackground(rangeFill);
        // Must run after every Range has been added, because setRangeStroke only touches the
        // children it finds.
        setRangeStroke(rangeStroke);

    }

    // Returning false makes Swing repaint overlapping siblings in order instead of assuming that
    // children never overlap.
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false; // Overlap children.
    }

    // Fills first and strokes second, so the outline sits on top of the fill. A null fill leaves
    // the shape hollow, and a null stroke color or a width of zero or less leaves it with no
    // outline.
    private void drawShape(Graphics2D g, Shape shape, Color fill, Color strokeColor) {
        if (shape != null) {
            if (fill != null) {
                g.setColor(fill);
                g.fill(shape);
            }
            if (strokeWidth > 0 && strokeColor != null) {
                g.setStroke(stroke);
                g.setColor(strokeColor);
                g.draw(shape);
            }
        }
    }

    // Paints the process-value marker as a triangle whose tip points across the track toward the
    // opposite side.
    private class PVIndicator extends IndicatorComponent {

        protected PVIndicator() {
            super("PV");
        }

        @Override
        protected void draw(Graphics2D g, Rectangle area) {
            // In a vertical panel the marker sits left of the track and points EAST, or right of
            // it and points WEST when reversed. In a horizontal panel it sits above and points
            // SOUTH, or below and points NORTH.
            int orient = getOrientation();
            boolean reverse = isReverseIndicatorLocation();
            int direction = (orient == 1) ?
                    (reverse) ? SwingConstants.WEST : SwingConstants.EAST :
                    (reverse) ? SwingConstants.NORTH : SwingConstants.SOUTH;

            Shape triangle = createTriangle(area, direction);

            MovingAnalogIndicator.this.drawShape(g, triangle, valueFill, valueStroke);
        }


        /**
         * Puts the base on the edge away from the tip and the tip at the middle of the opposite
         * edge, filling the given square.
         */
        private Shape createTriangle(Rectangle area, int direction) {
            GeneralPath triangle = new GeneralPath();
            switch (direction) {
                case SwingConstants.NORTH:
                    triangle.moveTo(area.x, area.y + area.height);
                    triangle.lineTo(area.x + area.width, area.y + area.height);
                    triangle.lineTo(area.x + area.width / 2f, area.y);
                    break;
                case SwingConstants.EAST:
                    triangle.moveTo(area.x, area.y);
                    triangle.lineTo(area.x, area.y + area.height);
                    triangle.lineTo(area.x + area.width, area.y + area.height / 2f);
                    break;
                case SwingConstants.SOUTH:
                    triangle.moveTo(area.x, area.y);
                    triangle.lineTo(area.x + area.width, area.y);
                    triangle.lineTo(area.x + area.width / 2f, area.y + area.height);
                    break;
                case SwingConstants.WEST:
                    triangle.moveTo(area.x + area.width, area.y);
                    triangle.lineTo(area.x + area.width, area.y + area.height);
                    triangle.lineTo(area.x, area.y + area.height / 2f);
                    break;
            }

            triangle.closePath();
            return triangle;
        }

    }

    // Paints the setpoint as a diamond through the midpoints of its square's four edges, laid over
    // the track.
    private class SPIndicator extends IndicatorComponent {
        protected SPIndicator() {
            super("SP");
        }

        @Override
        protected void draw(Graphics2D g, Rectangle area) {
            GeneralPath diamond = new GeneralPath();
            diamond.moveTo(area.x + area.width / 2, area.y);
            diamond.lineTo(area.x + area.width, area.y + area.height / 2);
            diamond.lineTo(area.x + area.width / 2, area.y + area.height);
            diamond.lineTo(area.x, area.y + area.height / 2);
            diamond.closePath();

            MovingAnalogIndicator.this.drawShape(g, diamond, setpointFill, setpointStroke);
        }
    }


    // A plain rectangle filled with its background and outlined with its foreground, used for the
    // track and every band.
    private class Range extends IndicatorComponent {
        protected Range(String name) {
            super(name);
        }

        @Override
        protected void draw(Graphics2D g, Rectangle area) {
            MovingAnalogIndicator.this.drawShape(g, area, getBackground(), getForeground());
        }
    }

    // Returns 1 for vertical (taller than wide) and 0 otherwise, so a square panel is treated as
    // horizontal.
    private int getOrientation() {
        return getWidth() < getHeight() ? 1 : 0;
    }


    // Works out every position as if the panel were vertical: x runs across the track and y runs
    // along it. The private setBounds swaps the axes for horizontal panels.
    private class Layout implements LayoutManager {

        /**
         * Cached between layouts. area is reused as the output rectangle of calculateInnerArea,
         * and the track values are shared with calcYValue and setRangeBounds.
         */
        Rectangle area;
        int xOffset;
        int yOffset;

        int orient;
        int trackLength;
        int trackYOffset;
        int trackXOffset;
        int trackWidth;

        public void layoutContainer(Container parent) {
            area = SwingUtilities.calculateInnerArea(MovingAnalogIndicator.this, area);
            orient = getOrientation();
            xOffset = 0;

            // span is the length along the scale and girth is the thickness across it, whatever
            // the orientation.
            int span = orient == 1 ? area.height : area.width;
            int girth = orient == 1 ? area.width : area.height;

            // When the panel is less than twice as long as it is thick, girth is cut to half the
            // span and the gauge is centered across the extra room. Example: span 100, girth 60
            // gives a ratio of 1.67, so girth becomes 50 and xOffset becomes 5.
            double ratio = (double) span / girth;

            if (ratio < 2) {
                xOffset = (girth - (span / 2)) / 2;
                girth = span / 2;
            }

            // The track takes a quarter of the girth and the markers share the rest on either
            // side. Example: girth 55 gives a track width of 13, a marker size of 21 and a margin
            // of 10.
            trackWidth = girth / 4;

            int indicatorWidth = (girth - trackWidth) / 2;
            int margin = indicatorWidth / 2;

            // The margin at each end leaves room for half a marker, so a value at either end of
            // the range still draws in full. Example: span 200 gives a track length of 180.
            trackLength = span - (2 * margin) - yOffset;
            trackYOffset = margin;
            trackXOffset = indicatorWidth;

            int pvY = calcYValue(processValue);
            // Reversing moves the PV marker to the far side of the track.
            int pvX = reverseIndicatorLocation ? indicatorWidth + trackWidth : 0;

            // Shifting by margin, which is half the marker size, centers the triangle on the
            // value's offset.
            setBounds(indicator, pvX, pvY - margin, indicatorWidth, indicatorWidth);
            // The setpoint diamond is the size of the track's width and is centered on the track.
            setBounds(setpointIndicator, indicatorWidth, calcYValue(setpointValue) - trackWidth / 2, trackWidth, trackWidth);


            setRangeBounds(track, rangeLo, rangeHi);
            setRangeBounds(desiredRange, desiredLo, desiredHi);

            // Each alarm band runs from its limit to the end of the scale, so a tighter limit's
            // band lies inside a looser one's.
            setRangeBounds(hiRange, hiAlarm, rangeHi);
            setRangeBounds(hihiRange, hihiAlarm, rangeHi);
            setRangeBounds(hiInterlockRange, hiInterlock, rangeHi);

            setRangeBounds(loRange, rangeLo, loAlarm);
            setRangeBounds(loloRange, rangeLo, loloAlarm);
            setRangeBounds(loInterlockRange, rangeLo, loInterlock);


            // In horizontal panels the label gets twice the length along the scale because
            // setBounds swaps width and height, which fits wider text.
            int labelHeight = orient == 1 ? indicatorWidth : indicatorWidth * 2;

            // The label goes past the marker unless it would run beyond the span; then it goes
            // before the marker and aligns toward it. Example, 55x200 vertical: PV 50 gives pvY
            // 100, and 100+10+21 is at most 200, so the label goes below. PV 10 gives pvY 172, and
            // 203 is over 200, so the label goes above at y 141.
            if (pvY + margin + labelHeight > span) {
                if (orient == 0) {
                    valueLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                    valueLabel.setVerticalAlignment(SwingConstants.CENTER);
                }
                else {
                    valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    valueLabel.setVerticalAlignment(SwingConstants.BOTTOM);
                }

                setBounds(valueLabel, pvX, pvY - margin - labelHeight, indicatorWidth, labelHeight);
            }
            else {
                if (orient == 0) {
                    valueLabel.setHorizontalAlignment(SwingConstants.LEADING);
                    valueLabel.setVerticalAlignment(SwingConstants.CENTER);
                }
                else {
                    valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    valueLabel.setVerticalAlignment(SwingConstants.TOP);
                }
                setBounds(valueLabel, pvX, pvY + margin, indicatorWidth, labelHeight);
            }





        }


        /**
         * Returns Integer.MIN_VALUE for a null value, a NaN or anything off the scale, and callers
         * treat that as "do not place".
         */
        private int calcYValue(Double value) {
            if (value == null || !(value <= rangeHi && value >= rangeLo)) {
                return Integer.MIN_VALUE;
            }
            else {
                // Vertical panels flip the fraction so that higher values sit nearer the top.
                // Example, range 0..100, track length 180, offset 10: value 90 gives 0.9, flipped
                // to 0.1, so v is 18 and the result is 28. Horizontal gives 10+162, which is 172.
                double range = Math.abs(rangeHi - rangeLo);
                double abs = value - rangeLo;
                double pct = abs / range;
                pct = (orient == 1) ? 1 - pct : pct;
                int v = (int) Math.round(pct * trackLength);
                return trackYOffset + v;
            }
        }





        /**
         * Sizes a band between two values, putting the lower pixel edge in y1 whatever the
         * orientation.
         */
        private void setRangeBounds(Component component, Double lo, Double hi) {
            int y1 = calcYValue(hi);
            int y2 = calcYValue(lo);
            if (y1 == Integer.MIN_VALUE || y2 == Integer.MIN_VALUE) {
                // A band with an end that is null or off the scale is moved off screen at 1x1
                // instead of being hidden, so it takes no space and is not painted on the gauge.
                component.setBounds(-100, -100, 1, 1);
            }
            else {
                // Horizontal offsets grow with the value, so the hi end gives the larger pixel and
                // the two ends are swapped. Example: 90..100 maps to 172 and 190, giving a height
                // of 18.
                if (orient == 0) {
                    int t = y1;
                    y1 = y2;
                    y2 = t;
                }

                // A band whose lo is above its hi collapses to zero length.
                int height = Math.max(0, y2 - y1);
                setBounds(component, trackXOffset, y1, trackWidth, height);
            }

        }

        /**
         * For horizontal panels the position along the scale becomes x and the position across it
         * becomes y, and width and height trade places.
         */
        private void setBounds(Component component, int x, int y, int width, int height) {
            if (orient == 1) {
                component.setBounds(area.x + xOffset + x, area.y + yOffset + y, width, height);
            }
            else {
                component.setBounds(area.x + yOffset + y, area.y + xOffset + x, height, width);
            }
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Preferred and minimum sizes are both a fixed 55x200, whatever the orientation or
         * content.
         */
        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return dim;
        }

        private Dimension dim = new Dimension(55, 200);
    }


    Range track;
    PVIndicator indicator;
    SPIndicator setpointIndicator;
    Range desiredRange;

    Range hiRange;
    Range hihiRange;
    Range hiInterlockRange;

    Range loRange;
    Range loloRange;
    Range loInterlockRange;

    JLabel valueLabel;


    // Base class for the drawn parts. It turns on antialiasing and calls draw with a rectangle
    // shrunk by way of DrawingUtilities.inset and the stroke width, so outlines are not clipped at
    // the edge of the child.
    private abstract class IndicatorComponent extends JComponent {

        private Rectangle rect;

        protected IndicatorComponent(String name) {
            setOpaque(false);
            setName(name);
        }

        protected void paintComponent(final Graphics g) {
            // Reuses rect as the output rectangle so that each paint avoids a new allocation.
            rect = SwingUtilities.calculateInnerArea(this, rect);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            DrawingUtilities.inset(rect, strokeWidth);
            draw(g2, rect);
        }

        protected abstract void draw(Graphics2D g, Rectangle area);
    }



    // Manual test: two sliders from 0 to 100 drive the process value and the setpoint, with the
    // value label shown.
    public static void main(String[] args) {
        final MovingAnalogIndicator indicator = new MovingAnalogIndicator();

        final JSlider pvSlider = new JSlider(0, 100, 50);
        indicator.setShowValue(true);

        pvSlider.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                indicator.setProcessValue((double) pvSlider.getValue());
            }
        });

        final JSlider spSlider = new JSlider(0, 100, 50);
        spSlider.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                indicator.setSetpointValue((double) spSlider.getValue());
            }
        });

        ComponentTestHarness.test(indicator, pvSlider, spSlider);
    }

    // The old flags are captured before recomputing so that each property change event carries the
    // real old and new states.
    private void evalAlarms() {
        boolean oldHi = hiAlarmActive;
        boolean oldHiHi = hihiAlarmActive;
        boolean oldHiInter = hiInterlockActive;
        boolean oldLo = loAlarmActive;
        boolean oldLoLo = loloAlarmActive;
        boolean oldLoInter = loInterlockActive;


        // Comparisons include the limit itself. Example: PV 90 with hiAlarm 90 makes the hi alarm
        // active. A null PV or limit makes the flag false.
        hiAlarmActive = processValue != null && hiAlarm != null && processValue >= hiAlarm;
        hihiAlarmActive = processValue != null && hihiAlarm != null && processValue >= hihiAlarm;
        hiInterlockActive = processValue != null && hiInterlock != null && processValue >= hiInterlock;

        loAlarmActive = processValue != null && loAlarm != null && processValue <= loAlarm;
        loloAlarmActive = processValue != null && loloAlarm != null && processValue <= loloAlarm;
        loInterlockActive = processValue != null && loInterlock != null && processValue <= loInterlock;


        // Only the four alarm bands are recolored. The interlock bands keep interlockColor and
        // expose their state only through the flags.
        hiRange.setBackground(hiAlarmActive ? level2AlarmColor : inactiveAlarmColor);
        hihiRange.setBackground(hihiAlarmActive ? level1AlarmColor : inactiveAlarmColor);

        loRange.setBackground(loAlarmActive ? level2AlarmColor : inactiveAlarmColor);
        loloRange.setBackground(loloAlarmActive ? level1AlarmColor : inactiveAlarmColor);

        // Component.firePropertyChange skips booleans whose old and new values are equal, so only
        // flags that changed are reported.
        firePropertyChange("hiAlarmActive", oldHi, hiAlarmActive);
        firePropertyChange("hihiAlarmActive", oldHiHi, hihiAlarmActive);
        firePropertyChange("hiInterlockActive", oldHiInter, hiInterlockActive);

        firePropertyChange("loAlarmActive", oldLo, loAlarmActive);
        firePropertyChange("loloAlarmActive", oldLoLo, loloAlarmActive);
        firePropertyChange("loInterlockActive", oldLoInter, loInterlockActive);
    }






    public double getRangeHi() {
        return rangeHi;
    }

    // Moving an end of the range changes only where things are drawn, not the alarm flags, so
    // evalAlarms is not called here or in setRangeLo.
    public void setRangeHi(double rangeHi) {
        double old = this.rangeHi;
        this.rangeHi = rangeHi;
        firePropertyChange("rangeHi", old, rangeHi);
        revalidate();
        repaint();
    }

    public double getRangeLo() {
        return rangeLo;
    }

    public void setRangeLo(double rangeLo) {
        double old = this.rangeLo;
        this.rangeLo = rangeLo;
        firePropertyChange("rangeLo", old, rangeLo);
        revalidate();
        repaint();
    }

    public Double getHiInterlock() {
        return hiInterlock;
    }

    // Each limit setter re-runs evalAlarms because a new limit can change a flag while the PV
    // stays put, then revalidates to move the band.
    public void setHiInterlock(Double hiInterlock) {
        Double old = this.hiInterlock;
        this.hiInterlock = hiInterlock;
        firePropertyChange("hiInterlock", old, hiInterlock);
        evalAlarms();
        revalidate();
        repaint();
    }

    public Double getHihiAlarm() {
        return hihiAlarm;
    }

    public void setHihiAlarm(Double hihiAlarm) {
        Double old = this.hihiAlarm;
        this.hihiAlarm = hihiAlarm;
        firePropertyChange("hihiAlarm", old, hihiAlarm);
        evalAlarms();
        revalidate();
        repaint();
    }

    public Double getHiAlarm() {
        return hiAlarm;
    }

    public void setHiAlarm(Double hiAlarm) {
        Double old = this.hiAlarm;
        this.hiAlarm = hiAlarm;
        firePropertyChange("hiAlarm", old, hiAlarm);
        evalAlarms();
        revalidate();
        repaint();
    }

    public Double getDesiredHi() {
        return desiredHi;
    }

    // The desired band has no alarm flag, so its setters only redo the layout.
    public void setDesiredHi(Double desiredHi) {
        Double old = this.desiredHi;
        this.desiredHi = desiredHi;
        firePropertyChange("desiredHi", old, desiredHi);
        revalidate();
        repaint();
    }

    public Double getDesiredLo() {
        return desiredLo;
    }

    public void setDesiredLo(Double desiredLo) {
        Double old = this.desiredLo;
        this.desiredLo = desiredLo;
        firePropertyChange("desiredLo", old, desiredLo);
        revalidate();
        repaint();
    }

    public Double getLoAlarm() {
        return loAlarm;
    }

    public void setLoAlarm(Double loAlarm) {
        Double old = this.loAlarm;
        this.loAlarm = loAlarm;
        firePropertyChange("loAlarm", old, loAlarm);
        evalAlarms();
        revalidate();
        repaint();
    }

    public Double getLoloAlarm() {
        return loloAlarm;
    }

    public void setLoloAlarm(Double loloAlarm) {
        Double old = this.loloAlarm;
        this.loloAlarm = loloAlarm;
        firePropertyChange("loloAlarm", old, loloAlarm);
        evalAlarms();
        revalidate();
        repaint();
    }

    public Double getLoInterlock() {
        return loInterlock;
    }

    public void setLoInterlock(Double loInterlock) {
        Double old = this.loInterlock;
        this.loInterlock = loInterlock;
        firePropertyChange("loInterlock", old, loInterlock);
        evalAlarms();
        revalidate();
        repaint();
    }

    public Double getProcessValue() {
        return processValue;
    }

    // The label text is set before the event fires, and revalidate is needed because the marker
    // and label positions come from the layout, not from painting.
    public void setProcessValue(Double processValue) {
        Double old = this.processValue;
        this.processValue = processValue;
        updateValueLabel();
        firePropertyChange("processValue", old, processValue);
        evalAlarms();
        revalidate();
        repaint();
    }

    // A null value shows an empty label instead of formatting null.
    private void updateValueLabel() {
        if (processValue == null) {
            valueLabel.setText("");
        }
        else {
            valueLabel.setText(numberFormat.format(processValue));
        }
    }

    public Double getSetpointValue() {
        return setpointValue;
    }

    // Hides the diamond for a null setpoint, since calcYValue cannot place it.
    public void setSetpointValue(Double setpointValue) {
        Double old = this.setpointValue;
        this.setpointValue = setpointValue;
        this.setpointIndicator.setVisible(setpointValue != null);
        revalidate();
        repaint();
        firePropertyChange("setpointValue", old, setpointValue);
    }

    public boolean isShowValue() {
        return showValue;
    }

    // Only toggles the label, which the layout always positions whether visible or not.
    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
        valueLabel.setVisible(showValue);
        repaint();
    }

    // valueLabel is null until the constructor creates it, so an earlier call sets only the
    // panel's own font.
    public void setFont(Font font) {
        super.setFont(font);
        if (valueLabel != null) {
            valueLabel.setFont(font);
        }
    }

    public String getValueFormat() {
        return valueFormat;
    }

    // The pattern is stored even when DecimalFormat rejects it; the error is shown and the
    // previous numberFormat stays in use for the label.
    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
        try {
            this.numberFormat = new DecimalFormat(valueFormat);
        } catch (IllegalArgumentException e) {
            ErrorUtil.showError(e);
        }
        updateValueLabel();
    }

    public Color getValueColor() {
        return valueColor;
    }

    // Sets the label's text color.
    public void setValueColor(Color valueColor) {
        this.valueColor = valueColor;
        if (valueLabel != null) {
            this.valueLabel.setForeground(valueColor);
        }
    }

    public Color getRangeFill() {
        return rangeFill;
    }

    // The track's fill is its background, which Range.draw uses.
    public void setRangeFill(Color rangeFill) {
        this.rangeFill = rangeFill;
        track.setBackground(rangeFill);
    }

    public Color getRangeStroke() {
        return rangeStroke;
    }

    // Pushes the outline color to every Range child: the track, the desired band and all alarm and
    // interlock bands.
    public void setRangeStroke(Color rangeStroke) {
        this.rangeStroke = rangeStroke;
        for (int c=0; c<getComponentCount(); c++) {
            Component comp = getComponent(c);
            if (comp instanceof Range) {
                comp.setForeground(rangeStroke);
            }
        }

    }

    public Color getDesiredRangeColor() {
        return desiredRangeColor;
    }

    public void setDesiredRangeColor(Color desiredRangeColor) {
        this.desiredRangeColor = desiredRangeColor;
        desiredRange.setBackground(desiredRangeColor);
    }

    public Color getInactiveAlarmColor() {
        return inactiveAlarmColor;
    }

    // Re-running evalAlarms repaints the bands in the new colors. The flags do not change, so no
    // events fire.
    public void setInactiveAlarmColor(Color inactiveAlarmColor) {
        this.inactiveAlarmColor = inactiveAlarmColor;
        evalAlarms();
    }

    public Color getLevel2AlarmColor() {
        return level2AlarmColor;
    }

    public void setLevel2AlarmColor(Color level2AlarmColor) {
        this.level2AlarmColor = level2AlarmColor;
        evalAlarms();
    }

    public Color getLevel1AlarmColor() {
        return level1AlarmColor;
    }

    public void setLevel1AlarmColor(Color level1AlarmColor) {
        this.level1AlarmColor = level1AlarmColor;
        evalAlarms();
    }

    public Color getInterlockColor() {
        return interlockColor;
    }

    // Interlock bands are colored here directly because evalAlarms leaves them alone.
    public void setInterlockColor(Color interlockColor) {
        this.interlockColor = interlockColor;
        this.hiInterlockRange.setBackground(interlockColor);
        this.loInterlockRange.setBackground(interlockColor);
    }

    public Color getValueFill() {
        return valueFill;
    }

    // The marker colors are read at paint time, so repainting that one child is enough.
    public void setValueFill(Color valueFill) {
        this.valueFill = valueFill;
        indicator.repaint();
    }

    public Color getValueStroke() {
        return valueStroke;
    }

    public void setValueStroke(Color valueStroke) {
        this.valueStroke = valueStroke;
        indicator.repaint();
    }

    public Color getSetpointFill() {
        return setpointFill;
    }

    public void setSetpointFill(Color setpointFill) {
        this.setpointFill = setpointFill;
        setpointIndicator.repaint();
    }

    public Color getSetpointStroke() {
        return setpointStroke;
    }

    public void setSetpointStroke(Color setpointStroke) {
        this.setpointStroke = setpointStroke;
        setpointIndicator.repaint();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    // The stroke is built with at least 0.1 so that a zero or negative width never reaches
    // BasicStroke, which rejects negative widths. drawShape skips outlines in that case anyway.
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.stroke = new BasicStroke(Math.max(0.1f, strokeWidth));
        repaint();
    }

    public boolean isReverseIndicatorLocation() {
        return reverseIndicatorLocation;
    }

    // Changes which side the PV marker sits on and which way it points, so both layout and paint
    // must run again.
    public void setReverseIndicatorLocation(boolean reverseIndicatorLocation) {
        this.reverseIndicatorLocation = reverseIndicatorLocation;
        revalidate();
        repaint();
    }

    // Each is*Active getter returns the state last worked out by evalAlarms.
    public boolean isHiAlarmActive() {
        return hiAlarmActive;
    }

    public void setHiAlarmActive(boolean hiAlarmActive) {
        // Computed property; the given value is ignored.
    }

    public boolean isHihiAlarmActive() {
        return hihiAlarmActive;
    }

    public void setHihiAlarmActive(boolean hihiAlarmActive) {
        // Computed property; the given value is ignored.
    }

    public boolean isHiInterlockActive() {
        return hiInterlockActive;
    }

    public void setHiInterlockActive(boolean hiInterlockActive) {
        // Computed property; the given value is ignored.
    }

    public boolean isLoAlarmActive() {
        return loAlarmActive;
    }

    public void setLoAlarmActive(boolean loAlarmActive) {
        // Computed property; the given value is ignored.
    }

    public boolean isLoloAlarmActive() {
        return loloAlarmActive;
    }

    public void setLoloAlarmActive(boolean loloAlarmActive) {
        // Computed property; the given value is ignored.
    }

    public boolean isLoInterlockActive() {
        return loInterlockActive;
    }

    public void setLoInterlockActive(boolean loInterlockActive) {
        // Computed property; the given value is ignored.
    }


    // Rebuilding the DecimalFormat from the same pattern picks up the number symbols of the
    // default format locale at the time of the call, and then refreshes the label.
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);

        // Updates the number format to be used.
        setValueFormat(valueFormat);
    }
}

package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.testing.ComponentTestHarness;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.IllegalFormatException;

import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p><b>Major, Minor and Fine Ticks:</b><br>
 * <p/>
 * Each tick definition can have the following optional properties.
 * <p/>
 * <table border=1>
 * <tr><td><b>Name</b></td><td><b>Description</b></td></tr>
 * <tr><td>Span</td><td>The unit difference between each tick.</td></tr>
 * <tr><td>Length</td><td>The visual length of each tick drawn on the screen.</td></tr>
 * <tr><td>Stroke</td><td>The width of the lines drawn for each tick, in pixels.</td></tr>
 * <tr><td>Color</td><td>The color that ticks are drawn in.</td></tr>
 * <tr><td>Label Format</td><td>A <code>String.format</code>-style format string.</td></tr>
 * <tr><td>Font</td><td>The font to be used when drawing label text.</td></tr>
 * </table>
 */

@PropertyAmendments(
        removals =
                {
                        @PropRemoved("enabled"),
                        @PropRemoved("antialias")
                },
        renames = {}
)
public class LinearScale extends AbstractVisionComponent implements DesignerInitializable {
    // Values for labelAngle in degrees. Only UP and DOWN get special label placement.
    public static final int RIGHT = 0;
    public static final int DOWN = 90;
    public static final int UP = 270;
    public static final int LEFT = 180;
    public static final String LABEL_FORMAT = "Label.%d";

    // pass selects the paint pass. 0 paints under the tick marks and 1 paints over them.
    public enum IndicatorStyle {
        Arrow(1), Line(1), Range(0), Wedge(1);
        int pass;

        IndicatorStyle(int pass) {
            this.pass = pass;
        }
    }

    private Tick majorTick = new Tick(25D, 15D);
    private Tick minorTick = new Tick(5D, 7D);
    private Tick fineTick = new Tick(0D, 4D);

    private double margin;
    private double minValue;
    private double maxValue;
    private boolean mirror;
    private boolean reverseRange;
    private int labelAngle;

    private Dataset indicators;

    // One shared 1 px stroke used for label text.
    private static Stroke FONT_STROKE;

    private static BasicStroke newStroke(float f) {
        return new BasicStroke(f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    }

    private final LoggerEx log = LogUtil.getLogger(getClass().getSimpleName());

    static {
        FONT_STROKE = LinearScale.newStroke(1);
    }

    private Rectangle area;

    public LinearScale() {
        labelAngle = 0;
        mirror = false;
        minValue = 0.0;
        maxValue = 100.0;
        margin = 0.1;
        reverseRange = false;
        setOpaque(false);
        setPreferredSize(new Dimension(65, 200));
        majorTick.labelFormat = "%.0f";
    }

    // Builds a two-row sample dataset, a green "Low" line at 15 and a red "High" line at 85. The
    // other fields take the IndicatorField defaults. Both loops walk IndicatorField.values() in
    // the same order, so column i matches field i in both rows.
    public void initialize() {
        String[] columns = new String[IndicatorField.values().length];
        Class[] types = new Class[IndicatorField.values().length];
        // Sized [fields][2] and filled as values[column][row]. This assumes BasicDataset takes
        // column-major data.
        Object[][] values = new Object[IndicatorField.values().length][2];

        int i = 0;
        for (IndicatorField f : IndicatorField.values()) {
            columns[i] = f.name();
            types[i] = f.getType();

            Object value = f.getDefaultValue();
            switch (f) {
                case Style:
                    value = IndicatorStyle.Line.name();
                    break;
                case Color:
                    value = Color.green.darker();
                    break;
                case Value:
                    value = 15d;
                    break;
                case Label:
                    value = "Low";
            }
            values[i++][0] = value;
        }

        i = 0;
        for (IndicatorField f : IndicatorField.values()) {
            Object value = f.getDefaultValue();
            switch (f) {
                case Style:
                    value = IndicatorStyle.Line.name();
                    break;
                case Color:
                    value = Color.red;
                    break;
                case Value:
                    value = 85d;
                    break;
                case Label:
                    value = "High";
            }
            values[i++][1] = value;
        }

        setIndicators(new BasicDataset(columns, types, values));
    }

    // Returns null when no indicators are set. If the Label column is missing, the untranslated
    // dataset is returned and only a debug message is logged.
    public Dataset getTranslatedIndicators() {
        if (indicators == null) {
            return null;
        } else {
            Dataset translatedIndicators = indicators;
            try {
                // A missing column is detected by the ArrayIndexOutOfBoundsException caught below.
                int labelIndex = indicators.getColumnIndex(IndicatorField.Label.name());
                translatedIndicators = TranslationUtils.getTranslatedDataset(indicators, labelIndex, this);
            } catch (ArrayIndexOutOfBoundsException e) {
                log.debug("Can't translate LinearScale -- Label column is missing.");
            }

            return translatedIndicators;
        }
    }

    public Dataset getIndicators() {
        return indicators;
    }

    public void setIndicators(Dataset indicators) {
        this.indicators = indicators;
        repaint();
    }

    public double getMargin() {
        return margin;
    }

    public void setMargin(double margin) {
        // Clamped to [0, 1]. It is the fraction of height left empty, split evenly between top and
        // bottom, so 0.1 on 200 px leaves 10 px at each end.
        this.margin = Math.min(1, Math.max(0, margin));
        repaint();
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        double old = this.minValue;
        this.minValue = minValue;
        firePropertyChange("minValue", old, minValue);
        repaint();
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        double old = this.maxValue;
        this.maxValue = maxValue;
        firePropertyChange("maxValue", old, maxValue);
        repaint();
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        repaint();
    }

    public boolean isReverseRange() {
        return reverseRange;
    }

    public void setReverseRange(boolean reverseRange) {
        this.reverseRange = reverseRange;
        repaint();
    }

    public int getLabelAngle() {
        return labelAngle;
    }

    public void setLabelAngle(int labelAngle) {
        this.labelAngle = labelAngle;
        repaint();
    }

    public double getMajorTickSpan() {
        return majorTick.span;
    }

    public void setMajorTickSpan(double span) {
        majorTick.span = Math.max(0, span);
        repaint();
    }

    public double getMajorTickLength() {
        return majorTick.width;
    }

    public void setMajorTickLength(double width) {
        majorTick.width = Math.max(0, width);
        repaint();
    }

    public float getMajorTickStroke() {
        return majorTick.stroke.getLineWidth();
    }

    public void setMajorTickStroke(float stroke) {
        majorTick.stroke = newStroke(Math.max(0, stroke));
        repaint();
    }

    public Color getMajorTickColor() {
        return majorTick.color;
    }

    public void setMajorTickColor(Color color) {
        if (color != null) {
            majorTick.color = color;
            repaint();
        }
    }

    public String getMajorTickLabelFormat() {
        return majorTick.labelFormat;
    }

    // Formats a sample double to check the string. If it fails, an error dialog is shown and the
    // setter keeps the old format. A format that needs more arguments or a non-floating conversion
    // fails here rather than while painting.
    private boolean testFormat(String format) {
        try {
            String.format(format, 0.0);
            return true;
        } catch (IllegalFormatException ex) {
            ErrorUtil.showError("Format string \"" + format + "\" is not a legal format string.", ex);
            return false;
        }
    }


    public void setMajorTickLabelFormat(String format) {
        if (testFormat(format)) {
            majorTick.labelFormat = format;
            repaint();
        }
    }

    public Font getMajorTickFont() {
        return majorTick.font;
    }

    public void setMajorTickFont(Font font) {
        majorTick.font = font;
        repaint();
    }

    public Color getMajorTickLabelColor() {
        return majorTick.labelColor;
    }

    public void setMajorTickLabelColor(Color color) {
        if (color != null) {
            majorTick.labelColor = color;
            repaint();
        }
    }

    public double getMinorTickSpan() {
        return minorTick.span;
    }

    public void setMinorTickSpan(double span) {
        minorTick.span = Math.max(0, span);
        repaint();
    }

    public double getMinorTickLength() {
        return minorTick.width;
    }

    public void setMinorTickLength(double width) {
        minorTick.width = Math.max(0, width);
        repaint();
    }

    public float getMinorTickStroke() {
        return minorTick.stroke.getLineWidth();
    }

    public void setMinorTickStroke(float stroke) {
        minorTick.stroke = newStroke(Math.max(0, stroke));
        repaint();
    }

    public Color getMinorTickColor() {
        return minorTick.color;
    }

    public void setMinorTickColor(Color color) {
        if (color != null) {
            minorTick.color = color;
            repaint();
        }
    }

    public String getMinorTickLabelFormat() {
        return minorTick.labelFormat;
    }

    public void setMinorTickLabelFormat(String format) {
        if (testFormat(format)) {
            minorTick.labelFormat = format;
            repaint();
        }
    }

    public Font getMinorTickFont() {
        return minorTick.font;
    }

    public void setMinorTickFont(Font font) {
        minorTick.font = font;
        repaint();
    }

    public Color getMinorTickLabelColor() {
        return minorTick.labelColor;
    }

    public void setMinorTickLabelColor(Color color) {
        if (color != null) {
            minorTick.labelColor = color;
            repaint();
        }
    }

    public double getFineTickSpan() {
        return fineTick.span;
    }

    public void setFineTickSpan(double span) {
        fineTick.span = Math.max(0, span);
        repaint();
    }

    public double getFineTickLength() {
        return fineTick.width;
    }

    public void setFineTickLength(double width) {
        fineTick.width = Math.max(0, width);
        repaint();
    }

    public float getFineTickStroke() {
        return fineTick.stroke.getLineWidth();
    }

    public void setFineTickStroke(float stroke) {
        fineTick.stroke = newStroke(Math.max(0, stroke));
        repaint();
    }

    public Color getFineTickColor() {
        return fineTick.color;
    }

    public void setFineTickColor(Color color) {
        if (color != null) {
            fineTick.color = color;
            repaint();
        }
    }

    public String getFineTickLabelFormat() {
        return fineTick.labelFormat;
    }

    public void setFineTickLabelFormat(String format) {
        if (testFormat(format)) {
            fineTick.labelFormat = format;
            repaint();
        }
    }

    public Font getFineTickFont() {
        return fineTick.font;
    }

    public void setFineTickFont(Font font) {
        fineTick.font = font;
        repaint();
    }

    public Color getFineTickLabelColor() {
        return fineTick.labelColor;
    }

    public void setFineTickLabelColor(Color color) {
        if (color != null) {
            fineTick.labelColor = color;
            repaint();
        }
    }


    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        AffineTransform origTx = g.getTransform();
        // by default, turn on AA
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // reuse the area object
        area = SwingUtilities.calculateInnerArea(this, area);

        // handle gooping up graphics if there's a border
        g.translate(area.x, area.y);


        // if our rectangle has changed from tall to wide, we'll need to normalize it
        if (area.height < area.width) {
            // The translate must come before the rotate; in the other order the rotated content
            // ends up outside the component.
            g.translate(area.getWidth(), 0);
            g.rotate(Math.PI / 2);
            area.setRect(0, 0, area.getHeight(), area.getWidth());
        }

        // paint indicators under tick marks
        paintIndicators(g, area, 0);

        // paint all ticks and labels.
        fineTick.paint(g, area);
        minorTick.paint(g, area);
        majorTick.paint(g, area);

        // paint indicators over tick marks
        paintIndicators(g, area, 1);

        // restore Graphics state
        g.setTransform(origTx);
    }

    /**
     * Paint all of the indicators that have been defined for this scale.
     *
     * @param g    the Graphics object to paint with
     * @param area the area of space allotted for the component
     * @param pass if zero, indicators that go "under" the tick marks will be drawn.
     *             "over" indicators will be painted otherwise.
     */
    protected void paintIndicators(Graphics2D g, Rectangle area, int pass) {
        if (indicators == null)
            return;
        Dataset translatedIndicators = getTranslatedIndicators();
        // Fields are read from the translated copy so labels show in the current language, while
        // indicators itself stays untranslated.
        for (int r = 0; r < translatedIndicators.getRowCount(); r++) {
            try {
                Indicator i = new Indicator(translatedIndicators, r);
                // A row that fails to decode is logged and skipped, and the other rows are still
                // painted.
                if (pass == i.style.pass)
                    paintIndicator(g, area, i);
            } catch (ClassCastException ex) {
                // something in the table can't be decoded here
                Logger.getLogger(getClass()).warn("Error loading indicator on row " + r, ex);
            }
        }
    }

    /**
     * Paint an indicator (used internally by LinearScale).  This uses the Indicator values stored
     * in ind (the indicator) to position the indicator physically on the component and paint it.
     *
     * @param g    the Graphics object used to paint
     * @param area the area of space allotted for the component
     * @param ind  an Indicator object that completely describes the state of the indicator to
     *             be painted.
     */
    void paintIndicator(Graphics2D g, Rectangle area, Indicator ind) {
        double range = Math.max(0, maxValue - minValue);
        double range2D, value2D, extent2D, marginOffset, y;

        range2D = area.getHeight() * (1 - margin);
        marginOffset = area.getHeight() * margin / 2;

        // Maps the indicator value into the usable height. With height 200, margin 0.1, min 0, max
        // 100 and value 85, range2D is 180, value2D is 153 and the y (not reversed) is 10 + 27 =
        // 37. A zero or negative range gives a division by zero, and the result is infinite or
        // NaN.
        value2D = range2D * ((ind.value - minValue) / range);
        // Only the Range style uses extent2D. The other styles use the raw extent in pixels inside
        // Indicator.paint.
        extent2D = range2D * (ind.extent / range);

        if (!reverseRange) {
            y = marginOffset + (range2D - value2D);
        } else {
            y = marginOffset + value2D;
        }

        ind.paint(g, area, mirror, reverseRange, y, extent2D, majorTick.font);
    }


    // Places the label beside the tick, 5 px outside its inner end: to the left of x1 normally, or
    // to the right of x2 when mirrored. It is vertically centered on y. The caller sets the font
    // first, because the metrics come from the current Graphics font.
    protected static void paintLabel(Graphics2D g, String label, Color labelColor, boolean mirror, int labelAngle, double x1, double x2, double y) {
        // draw the hash mark string.
        g.setStroke(FONT_STROKE);
        g.setColor(labelColor);
        FontMetrics fm = g.getFontMetrics();
        int lblWidth = fm.stringWidth(label);
        float lblHeight = fm.getAscent();
        // setup for drawing a label based on this hash mark
        // if it has one

        Rectangle2D.Float stringRect;

        int pad = 5;
        if (!mirror) {
            stringRect = new Rectangle2D.Float((float) (x1 - lblWidth - pad), (float) (y - lblHeight / 2), lblWidth, lblHeight);
        } else {
            stringRect = new Rectangle2D.Float((float) (x2 + pad), (float) (y - lblHeight / 2), lblWidth, lblHeight);
        }

        // translate and rotate the label
        AffineTransform revert = g.getTransform();
        rotateLabel(g, stringRect, mirror, labelAngle);

        // draw the label
        g.drawString(label, stringRect.x, stringRect.y + lblHeight - fm.getDescent());

        // restore graphics state
        g.setTransform(revert);
    }

    /**
     * Rotate a label string to be drawn based on the labelAngle property and the
     * location it will be drawn at.
     */
    private static void rotateLabel(Graphics2D g, Rectangle2D.Float stringRect, boolean mirror, int labelAngle) {
        // if we have a normalized label angle (90 deg rotation), we translate differently to make it look good
        if (labelAngle == UP || labelAngle == DOWN) {
            if (!mirror) {
                g.translate(stringRect.getX() + stringRect.getWidth() - stringRect.getHeight() / 2D, stringRect.getCenterY());
            } else {
                g.translate(stringRect.getX() + stringRect.getHeight() / 2D, stringRect.getCenterY());
            }
        } else {
            g.translate(stringRect.getCenterX(), stringRect.getCenterY());
        }
        // rotate the graphics state to paint the text rotated
        g.rotate(Math.toRadians(labelAngle));
        g.translate(-stringRect.getCenterX(), -stringRect.getCenterY());
    }

    /**
     * Holds the properties of a single indicator drawn on the scale.
     */
    public static class Indicator {
        /**
         * @see IndicatorStyle
         */
        IndicatorStyle style;
        /**
         * The value of the <code>LinearScale</code> that this indicator is pointing to.
         */
        double value;
        /**
         * If relevant, the "height" of this indicator.  If style is <code>Range</code>,
         * this attribute determines the range that the indicator will rise to.  For the
         * other styles, determines the height of the arrow, line, or wedge base.
         */
        double extent;
        /**
         * Length of the indicator body.
         */
        double length;
        /**
         * For the <code>Line</code> and <code>Arrow</code> indicators, this controls the line width.
         */
        double width;
        /**
         * The angle of the draw label, if a label is drawn for this indicator.
         */
        double labelAngle;
        /**
         * The primary color of the indicator.
         */
        Color color;
        /**
         * The color of the text label for the indicator.
         */
        Color labelColor;
        /**
         * The text label for the indicator.
         */
        String label;

        /**
         * Create an indicator from a row in a dataset.  This is used mostly by <code>LinearScale</code>
         * internally
         *
         * @param ds  the dataset to decode
         * @param row the row to decode
         * @throws ClassCastException if the fields in the rows cannot be decoded to their proper types
         */
        public Indicator(Dataset ds, int row) throws ClassCastException {
            // The style name match ignores case; an unknown or null name falls back to Arrow. A
            // column missing from the dataset yields the field default instead of an error.
            String styleName = extract(ds, row, IndicatorField.Style);
            for (IndicatorStyle s : IndicatorStyle.values()) {
                if (s.name().equalsIgnoreCase(styleName)) {
                    style = s;
                }
            }
            if (style == null)
                style = IndicatorStyle.Arrow;

            labelAngle = extractDouble(ds, row, IndicatorField.LabelAngle);

            value = extractDouble(ds, row, IndicatorField.Value);
            extent = extractDouble(ds, row, IndicatorField.Extent);
            length = extractDouble(ds, row, IndicatorField.Length);
            width = extractDouble(ds, row, IndicatorField.Width);
            color = extract(ds, row, IndicatorField.Color);
            labelColor = extract(ds, row, IndicatorField.LabelColor);

            label = extract(ds, row, IndicatorField.Label);
        }

        public Indicator() {
            // Builds an indicator from the IndicatorField defaults only. The casts rely on each
            // default having the declared type.
            style = IndicatorStyle.valueOf((String) IndicatorField.Style.defaultValue);
            value = (Double) IndicatorField.Value.defaultValue;
            extent = (Double) IndicatorField.Extent.defaultValue;
            length = (Double) IndicatorField.Length.defaultValue;
            width = (Double) IndicatorField.Width.defaultValue;
            color = (Color) IndicatorField.Color.defaultValue;
            labelColor = (Color) IndicatorField.LabelColor.defaultValue;
            label = (String) IndicatorField.Label.defaultValue;
            labelAngle = (Double) IndicatorField.LabelAngle.defaultValue;
        }

        /**
         * Get a field from a dataset row, casting it to the appropriate type first.
         *
         * @param ds    The dataset to extract the values from.
         * @param row   The row to extract from
         * @param field the <code>IndicatorField</code> to be decoded.
         * @param <T>   The type of the method's return value.
         * @return The decoded field value, or the field's default typed <code>Object</code>
         * @throws ClassCastException if the requested field cannot be cast to the proper type.
         */
        @SuppressWarnings({"unchecked"})
        private <T> T extract(Dataset ds, int row, IndicatorField field) throws ClassCastException {
            // Only a missing column falls back to the default; a present but null value goes
            // through coerceNullSafe. A value of the wrong type for the caller's target surfaces
            // as ClassCastException.
            try {
                Object raw = ds.getValueAt(row, field.name());
                return (T) TypeUtilities.coerceNullSafe(raw, field.getType());
            } catch (ArrayIndexOutOfBoundsException ex) {
                return (T) field.getDefaultValue();
            }
        }

        /**
         * Get a double field from a dataset row, casting it to a <code>Double</code> first.
         *
         * @param ds    The dataset to extract the values from.
         * @param row   The row to extract from
         * @param field the <code>IndicatorField</code> to be decoded.
         * @return The decoded field value
         * @throws ClassCastException if the requested field cannot be cast to a <code>Double</code>
         */
        private Double extractDouble(Dataset ds, int row, IndicatorField field) throws ClassCastException {
            // A missing column uses the field default, which must itself be numeric.
            try {
                Object raw = ds.getValueAt(row, field.name());
                return TypeUtilities.toDouble(raw);
            } catch (ArrayIndexOutOfBoundsException ex) {
                Object raw = field.getDefaultValue();
                return TypeUtilities.toDouble(raw);
            }
        }

        /**
         * Paint this indicator to the Graphics object specified.
         *
         * @param g            the Graphics object used to paint.
         * @param area         the area this indicator will paint within
         * @param mirror       the scale's mirror property
         * @param reverseRange the scale's reverse property
         * @param y            the y value of the indicator
         * @param extent2D     the y extent, normalized to the viewable area
         * @param font         the font defined for tick marks on the scale.
         */
        public void paint(Graphics2D g, Rectangle area, boolean mirror, boolean reverseRange, double y, double extent2D, Font font) {
            // Line and Arrow use these coords, which are pulled in by the line width at the outer
            // end. Wedge also uses these x values, but Range and the label recompute plain coords.
            XCoords xc = getXCoordsForLine(area, mirror, length, width);
            double labelY = y;
            GeneralPath gp = new GeneralPath();
            float fy = (float) y;
            float fx1 = (float) xc.x1;
            float fx2 = (float) xc.x2;
            // The arrow head is twice the extent deep and twice the extent tall, in pixels. An
            // extent of 5 gives a 10 x 10 head.
            float fdx = (float) (extent * 2);
            float fdy = (float) extent;
            // Flips the horizontal direction so arrow heads point toward the tick edge on either
            // side.
            int mirrorX = mirror ? -1 : 1;

            switch (style) {
                case Line:
                    g.setColor(color);
                    g.setStroke(LinearScale.newStroke((float) width));
                    // paint line
                    g.draw(new Line2D.Double(xc.x1, y, xc.x2, y));
                    break;
                case Arrow:
                    gp.moveTo(fx1, fy);
                    gp.lineTo(fx1 - (fdx * mirrorX), fy - fdy);
                    gp.lineTo(fx1 - (fdx * mirrorX), fy + fdy);
                    gp.closePath();

                    // draw the line from the tip of the arrow
                    g.setColor(color);
                    g.setStroke(LinearScale.newStroke((float) width));
                    // paint line
                    g.draw(new Line2D.Double(xc.x1 - (fdx * mirrorX * 0.9f), y, xc.x2, y));

                    // paint arrow
                    g.fill(gp);
                    break;
                case Wedge:
                    gp.moveTo(fx1, fy);
                    gp.lineTo(fx2, fy - fdy);
                    gp.lineTo(fx2, fy + fdy);
                    gp.closePath();
                    g.setColor(color);
                    g.fill(gp);
                    break;
                case Range:

                    // Normally the bar rises upward from y by extent2D. When reversed, values grow
                    // downward, so the bar starts at y and extends down.
                    int reverseY = reverseRange ? 0 : 1;

                    xc = getXCoords(area, mirror, length);

                    g.setColor(color);
                    g.fill(new Rectangle2D.Double(xc.x1, y - (extent2D * reverseY), length, extent2D));
                    // A Range label is centered on the bar's span; other styles label at y.
                    labelY = y - (extent2D / 2D * reverseY);
                    break;
            }
            xc = getXCoords(area, mirror, length);
            if (StringUtils.isNotBlank(label)) {
                g.setFont(font);
                g.setColor(labelColor);
                paintLabel(g, label, labelColor, mirror, (int) labelAngle, xc.x1, xc.x2, labelY);
            }
        }

        public void setLabelAngle(double angle) {
            labelAngle = angle;
        }

        public double getLabelAngle() {
            return labelAngle;
        }

        public IndicatorStyle getStyle() {
            return style;
        }

        public void setStyle(IndicatorStyle style) {
            this.style = style;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public double getExtent() {
            return extent;
        }

        public void setExtent(double extent) {
            this.extent = extent;
        }

        public double getLength() {
            return length;
        }

        public void setLength(double length) {
            this.length = length;
        }

        public double getWidth() {
            return width;
        }

        public void setWidth(double width) {
            this.width = width;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public Color getLabelColor() {
            return labelColor;
        }

        public void setLabelColor(Color labelColor) {
            this.labelColor = labelColor;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    // Gives the horizontal span of a tick or indicator of the given length, hugging the right edge
    // normally or the left edge when mirrored. With width 65 and length 30, it spans 35 to 65, or
    // 0 to 30 when mirrored.
    private static XCoords getXCoords(Rectangle2D area, boolean mirror, double length) {
        double x2, x1;
        if (!mirror) {
            x2 = area.getWidth();
            x1 = x2 - length;
        } else {
            x1 = 0;
            x2 = length;
        }
        return new XCoords(x1, x2);
    }

    // Same edges as getXCoords, but insets both ends by the line width. Unmirrored, x1 is the
    // outer end and x2 the inner end. With width 65, length 30 and lineWidth 2, that gives x1 63
    // and x2 37.
    private static XCoords getXCoordsForLine(Rectangle2D area, boolean mirror, double length, double lineWidth) {
        double x1, x2;
        if (!mirror) {
            x1 = area.getWidth() - lineWidth;
            x2 = x1 - length + lineWidth;
        } else {
            x1 = lineWidth;
            x2 = length - lineWidth;
        }
        return new XCoords(x1, x2);
    }

    private static class XCoords {
        double x1;
        double x2;

        private XCoords(double x1, double x2) {
            this.x1 = x1;
            this.x2 = x2;
        }
    }

    // One tick level (major, minor or fine). An inner class, because painting reads the scale's
    // range, margin, mirror and label angle.
    public class Tick {
        double span, width;
        BasicStroke stroke;
        Color color, labelColor;
        String labelFormat;
        Font font;

        Tick(double span, double width) {
            stroke = newStroke(1);
            color = Color.black;
            labelColor = Color.black;
            // An empty format means no labels for this level. Only the major tick gets a default
            // format, set in the constructor.
            labelFormat = "";
            font = new Font(Font.DIALOG, Font.PLAIN, 10);

            this.span = span;
            this.width = width;
        }

        void paint(Graphics2D g, Rectangle2D area) {
            // A span of zero disables this tick level; the fine tick starts at 0, so no fine ticks
            // are drawn until a span is set.
            if (span <= 0)
                return;
            double range = Math.max(0, maxValue - minValue);
            double range2D = area.getHeight() * (1 - margin);
            // Converts the unit span to pixels. With height 200, margin 0.1 and range 100, range2D
            // is 180 and a span of 25 gives 45 px between ticks. If maxValue <= minValue, range is
            // 0 and this divides by zero.
            double span2D = range2D * (span / range);
            double x1, x2;
            double marginOffset = area.getHeight() * margin / 2;
            if (!mirror) {
                x2 = area.getWidth();
                x1 = x2 - width;
            } else {
                x1 = 0;
                x2 = width;
            }

            double initValue, stepValue;
            if (!reverseRange) {
                initValue = minValue;
                stepValue = span;
            } else {
                initValue = maxValue;
                stepValue = -span;
            }

            g.setFont(font);
            double y = marginOffset + range2D;
            // Walks one span per step until v leaves [minValue, maxValue]; with reverseRange it
            // starts at maxValue and steps down, but y still starts at the bottom and moves up.
            // The labels therefore run high-to-low from the bottom. A span that doesn't divide the
            // range leaves the last tick short of the far end, e.g. min 0, max 100, span 30 draws
            // 0, 30, 60, 90.
            for (double v = initValue; v <= maxValue && v >= minValue; v += stepValue) {
                if (StringUtils.isNotBlank(labelFormat)) {
                    String label = String.format(labelFormat, v);
                    if (StringUtils.isNotBlank(label)) {
                        paintLabel(g, label, labelColor, mirror, labelAngle, x1, x2, y);
                    }
                }
                g.setColor(color);
                g.setStroke(stroke);
                // paint line
                g.draw(new Line2D.Double(x1, y, x2, y));
                // move up one span (drawing starts at the bottom)
                y -= span2D;
            }
        }

    }

    // The column names and types of the indicators dataset. Each field's type is taken from its
    // default value's class, so defaults must never be null. Extract casts to these types.
    public enum IndicatorField {
        /**
         * Renaming a constant renames the dataset column it reads.
         */
        Style(IndicatorStyle.Arrow.name()), Value(0d), Extent(5d), Length(30d), Width(2d), Color(java.awt.Color.black), Label(""), LabelColor(java.awt.Color.darkGray), LabelAngle(270d);
        Class<?> type;
        Object defaultValue;

        IndicatorField(Object defaultValue) {
            type = defaultValue.getClass();
            this.defaultValue = defaultValue;
        }

        public Class<?> getType() {
            return type;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    public static void main(String[] args) {
        LinearScale scale = new LinearScale();
        scale.initialize();
        scale.setBorder(new MatteBorder(1, 1, 1, 1, Color.BLACK));
        ComponentTestHarness.test(scale,
                new ComponentTestHarness.PropertySpinner(scale, "margin", 0.05d),
                new ComponentTestHarness.PropertySpinner(scale, "labelAngle", 90d),
                new ComponentTestHarness.PropertyCheckBox(scale, "mirror"),
                new ComponentTestHarness.PropertyCheckBox(scale, "reverseRange")
        );
    }
}

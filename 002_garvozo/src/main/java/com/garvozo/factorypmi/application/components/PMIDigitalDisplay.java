/*
 * Draws a string as simulated seven-segment, fourteen-segment or 5x7 dot-matrix characters inside
 * a Swing component. In numeric mode the string is the value formatted with a DecimalFormat
 * pattern; in alphanumeric mode it is the text property after TranslationUtils.t. Each paint turns
 * the string into one Glyph per character through generateGlyphs and createGlyph. It then fills
 * every glyph's background shape, which holds all of its segments or dots in the unlit colour, and
 * then its foreground shape, which holds the lit ones. Setters store a field and request a
 * repaint, and style and mode changes also set the dirty flag that guards the glyph cache.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.util.testing.ComponentTestHarness;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * All display state lives in package-private fields that paintComponent reads on every paint, so a
 * setter only has to store its value and call repaint for the change to appear.
 */
public class PMIDigitalDisplay extends AbstractVisionComponent implements DesignerInitializable, LocaleListener {

    /**
     * These values are used only as switch keys: createGlyph builds seven-segment glyphs for 7 and
     * fourteen-segment glyphs for 14, and sends every other value, 34 included, to the dot matrix.
     */
    public final static int STYLE_7SEG = 7;
    public final static int STYLE_14SEG = 14;
    public final static int STYLE_5x7 = 34;

    /**
     * paintComponent compares the mode only with MODE_NUMERIC, so any other value, not just 1,
     * paints getText() instead of valueAsText.
     */
    public static final int MODE_NUMERIC = 0;
    public static final int MODE_ALPHANUMERIC = 1;


    String text = "text";
    /**
     * The pattern string is kept apart from the DecimalFormat built from it so localeChanged can
     * rebuild the formatter. It must stay declared above numberFormatActual, whose initializer
     * reads it.
     */
    String numberFormat = "#0.00";
    double value = 0.0;
    /**
     * Cached output of numberFormatActual for value, refreshed by setValue, setNumberFormat and
     * localeChanged. The initial "0.00" is what "#0.00" gives for 0.0, so the field is consistent
     * before any setter runs.
     */
    String valueAsText = "0.00";
    /**
     * paintComponent handles RIGHT and CENTER explicitly; any other value, LEFT or otherwise, is
     * drawn from the left edge.
     */
    int horizontalAlignment = SwingConstants.RIGHT;
    int mode = MODE_NUMERIC;
    int style = STYLE_14SEG;
    Color glyphBackground = new Color(0, 100, 0);
    Color glyphForeground = new Color(0, 255, 0);
    /**
     * Spacing between glyphs as a fraction of glyph height. At a glyph height of 19, 19 * 0.1 =
     * 1.9 rounds to a 2 pixel pad.
     */
    float gap = .1f;
    /**
     * Subtracted from the area inside the border, so it shrinks both the glyph height and the
     * width available for alignment.
     */
    Insets margin = new Insets(1, 1, 1, 1);
    DecimalFormat numberFormatActual = new DecimalFormat(numberFormat);


    /**
     * The 25 pixel preferred height leaves a glyph height of only a few tens of pixels once border
     * insets, margin and the 2 pixel allowance in paintComponent are removed.
     */
    public PMIDigitalDisplay() {
        setBackground(Color.DARK_GRAY);
        setPreferredSize(new Dimension(90, 25));
    }

    /**
     * The bevel border's insets are part of what SwingUtilities.calculateInnerArea removes in
     * paintComponent, so this border affects glyph size as well as appearance.
     */
    public void initialize() {
        setBorder(BorderFactory.createLoweredBevelBorder());
    }

    /**
     * Reports the component opaque only for a fully opaque background colour, so Swing paints
     * whatever is behind the component when the background alpha is below 255.
     */
    public boolean isOpaque() {
        return getBackground().getAlpha() == 255;
    }

    /**
     * Cache key and result of the last generateGlyphs call. The stored array is reused only when
     * dirty is false and both the height and the prepared text match.
     */
    int lastHeight = -1;
    String lastText = null;
    Glyph[] lastGlyphs;
    boolean dirty = true;


    /**
     * Converts the string to one Glyph per character at the given height. Glyphs cache nothing
     * that depends on colour or alignment, so the same array can be drawn again whenever only
     * those change.
     */
    private Glyph[] generateGlyphs(int height, String text) {

        // A null string becomes empty and yields a zero-length array, which paintComponent draws
        // as nothing. Lowercasing happens before the cache comparison, so "ABC" and "abc" share
        // one cache entry in the segment styles.
        if (text == null) {
            text = "";
        } else if (style != STYLE_5x7) {
            // the segment glyph maps only have lower case keys; the 5x7 bitmaps have both cases
            text = text.toLowerCase();
        }
        // Style and mode are not part of the key, which is why setStyle and setMode set dirty;
        // otherwise a style change at the same height and text could return glyphs of the old
        // kind.
        if (!dirty && lastGlyphs != null && lastHeight == height && lastText != null && lastText.equals(text)) {
            return lastGlyphs;
        }

        // Characters map one to one onto glyphs, including '.' and ':', which become narrow glyphs
        // of their own rather than sharing a cell with the previous digit.
        Glyph[] glyphs = new Glyph[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            glyphs[i] = createGlyph(height, c);
        }

        // The key is recorded only after a full rebuild, so the stored text is always the prepared
        // (null-replaced, possibly lowercased) form that the comparison above uses.
        lastHeight = height;
        lastText = text;
        lastGlyphs = glyphs;

        return glyphs;
    }

    /**
     * The float height passed here is the int glyph height widened, so every glyph in one paint
     * shares the same height and differs only in width.
     */
    private Glyph createGlyph(float height, char c) {

        switch (style) {
            case STYLE_7SEG:
                return new SevenSegGlyph(height, c);
            case STYLE_14SEG:
                return new FourteenSegGlyph(height, c);
            default:
                return new LEDMatrixGlyph(height, c);
        }
    }

    /**
     * Kept as a field so SwingUtilities.calculateInnerArea can fill the same Rectangle on each
     * paint instead of allocating one; it is null only before the first paint.
     */
    Rectangle area;

    /**
     * Lays out and paints the glyph row. The steps are: compute the drawing area, clear the
     * component, build glyphs, measure the row, translate to the aligned start, then draw each
     * glyph and step right.
     */
    protected void paintComponent(Graphics graphics) {

        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // calculateInnerArea gives the bounds inside the border insets; the margin is then removed
        // from each side. The Rectangle is overwritten on every paint, so these adjustments never
        // accumulate.
        area = SwingUtilities.calculateInnerArea(this, area);
        area.x += margin.left;
        area.y += margin.top;
        area.height -= margin.top + margin.bottom;
        area.width -= margin.left + margin.right;

        // Fills the whole component, border region included, before anything else, so stale
        // segments from a previous paint never show through.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        // The glyph height comes only from the vertical space; width does not constrain it, so a
        // long string in a narrow component can extend past the edges.
        int glyphHeight = area.height - 2; // -2 to allow room for border
        // The text is chosen on every paint, so switching mode takes effect on the next repaint
        // without rebuilding valueAsText.
        Glyph[] glyphs = generateGlyphs(glyphHeight, mode == MODE_NUMERIC ? valueAsText : getText());
        // The transform is saved before any translation so it can be restored unchanged after the
        // per-glyph steps.
        AffineTransform tx = g.getTransform();

        float totalWidth = 0;

        // Rounding keeps the step between glyphs a whole number of pixels. With gap 0.1 and a
        // glyph height of 19 the pad is 2.
        float pad = Math.round(glyphHeight * gap);

        // Total width is the sum of glyph widths plus one pad per glyph. The pad added after the
        // last glyph is taken off below, so n glyphs have n - 1 pads. With no glyphs the result is
        // -pad, which only shifts an origin where nothing is drawn.
        for (Glyph glyph : glyphs) {
            totalWidth += glyph.getWidth();
            totalWidth += pad;
        }
        totalWidth -= pad;

        // setup the transform; the 1 pixel offsets allow for the border
        if (horizontalAlignment == SwingConstants.RIGHT) {
            // The row's right edge sits 1 pixel inside the area. For example, with area.x 3,
            // area.width 84 and a total width of 40, the origin is 3 + 84 - 40 - 1 = 46.
            g.translate((area.x + area.width) - totalWidth - 1, area.y + 1);
        } else if (horizontalAlignment == SwingConstants.CENTER) {
            // Math.round works on the float half-difference, so an odd leftover pixel rounds up.
            // For example, (84 - 41) / 2 = 21.5 gives a 22 pixel offset.
            g.translate(area.x + Math.round((area.width - totalWidth) / 2), area.y + 1);
        } else {
            g.translate(area.x + 1, area.y + 1);
        }

        // Each glyph is drawn at the current origin, with its shapes built in local coordinates
        // starting at 0,0, and then the origin moves right by its width plus the pad.
        for (int i = 0; i < glyphs.length; i++) {
            Glyph glyph = glyphs[i];
            // The background holds every segment or dot. The foreground is filled over it, so lit
            // parts cover the unlit ones and unlit ones stay visible in glyphBackground.
            g.setColor(glyphBackground);
            g.fill(glyph.getBackground());
            g.setColor(glyphForeground);
            g.fill(glyph.getForeground());
            g.translate(glyph.getWidth() + pad, 0);
        }

        // Puts back the saved transform so the translations made for the glyphs are not left on
        // the Graphics for any painting that follows.
        g.setTransform(tx);
    }


    /**
     * A glyph reports its advance width and two shapes in its own coordinates, from 0,0 to
     * width,height; paintComponent does all positioning through translation.
     */
    private interface Glyph {
        float getWidth();

        Shape getBackground();

        Shape getForeground();
    }

    /**
     * Seven-segment glyph whose lit segments come from a bit mask per character, with '.' and ':'
     * drawn as narrow DotColon glyphs.
     */
    private static class SevenSegGlyph implements Glyph {
        float width;
        float height;
        char character;


        /**
         * ALL lights all seven bits and is used for the unlit background. INVALID has no bits, so
         * an unmapped character shows only the background.
         */
        static int ALL = mask("1111111");
        static int INVALID = mask("0000000");
        /**
         * Bit i of a mask turns on segment i in createSegments: 0 top, 1 upper left, 2 lower left,
         * 3 bottom, 4 lower right, 5 upper right, 6 middle. The binary strings read from bit 6 on
         * the left down to bit 0, so "0110000" sets bits 4 and 5, the two right-hand segments.
         */
        static Map<Character, Integer> charMasks = new HashMap<Character, Integer>();
        static {
            charMasks.put('0', mask("0111111"));
            charMasks.put('1', mask("0110000"));
            charMasks.put('2', mask("1101101"));
            charMasks.put('3', mask("1111001"));
            charMasks.put('4', mask("1110010"));
            charMasks.put('5', mask("1011011"));
            charMasks.put('6', mask("1011111"));
            charMasks.put('7', mask("0110011"));
            charMasks.put('8', mask("1111111"));
            charMasks.put('9', mask("1111011"));
            charMasks.put('a', mask("1110111"));
            charMasks.put('b', mask("1011110"));
            charMasks.put('c', mask("0001111"));
            charMasks.put('d', mask("1111100"));
            charMasks.put('e', mask("1001111"));
            charMasks.put('f', mask("1000111"));
            charMasks.put('g', mask("0011111"));
            charMasks.put('h', mask("1110110"));
            charMasks.put('i', mask("0110000"));
            charMasks.put('j', mask("0111100"));
            charMasks.put('k', mask("1110110"));
            charMasks.put('l', mask("0001110"));
            charMasks.put('m', mask("0101011"));
            charMasks.put('n', mask("0110111"));
            charMasks.put('o', mask("1011100"));
            charMasks.put('p', mask("1100111"));
            charMasks.put('q', mask("1110011"));
            charMasks.put('r', mask("1000100"));
            charMasks.put('s', mask("1011011"));
            charMasks.put('t', mask("1001110"));
            charMasks.put('u', mask("0111110"));
            charMasks.put('v', mask("0101010"));
            charMasks.put('w', mask("1101010"));
            charMasks.put('x', mask("1110110"));
            charMasks.put('y', mask("1111010"));
            charMasks.put('z', mask("1101101"));
            charMasks.put(',', mask("0000100"));
            charMasks.put(';', mask("1000101"));
            charMasks.put('=', mask("1001000"));
            charMasks.put('?', mask("1100101"));
            charMasks.put('!', mask("1101011"));
            charMasks.put('"', mask("0100010"));
            charMasks.put('\'', mask("0000010"));
            charMasks.put('-', mask("1000000"));
            charMasks.put('+', mask("1110000"));
            charMasks.put('[', mask("0001111"));
            charMasks.put('{', mask("0001111"));
            charMasks.put('(', mask("0001111"));
            charMasks.put('<', mask("0001111"));
            charMasks.put(']', mask("0111001"));
            charMasks.put('}', mask("0111001"));
            charMasks.put(')', mask("0111001"));
            charMasks.put('>', mask("0111001"));
            charMasks.put('_', mask("0001000"));
            charMasks.put(' ', mask("0000000"));
        }

        /**
         * Parses a binary digit string into the mask int. The rightmost character is bit 0.
         */
        static int mask(String s) {
            return Integer.parseInt(s, 2);
        }


        /**
         * Digits and letters use height / 1.618 and '.' or ':' use height / 8, each rounded to
         * whole pixels. At height 19 a digit is round(11.74) = 12 wide and a dot is round(2.375) =
         * 2 wide.
         */
        SevenSegGlyph(float height, char character) {
            this.height = height;
            if (character == '.' || character == ':') {
                width = Math.round(height / 8);
            } else {
                width = Math.round(height / 1.618f);
            }
            this.character = character;
        }

        /**
         * Builds a horizontal segment as a hexagon centred on y, 2r thick, with pointed ends. Each
         * end is pulled in by the gap g so neighbouring segments don't touch.
         */
        private Shape horiz(float start, float end, float y, float g, float r) {
            GeneralPath path = new GeneralPath();
            path.moveTo(start + g, y);
            path.lineTo(start + g + r, y - r);
            path.lineTo(end - g - r, y - r);
            path.lineTo(end - g, y);
            path.lineTo(end - g - r, y + r);
            path.lineTo(start + g + r, y + r);
            path.closePath();
            return path;
        }

        /**
         * Vertical counterpart of horiz: a hexagon centred on x between start and end, 2r wide,
         * pointed at both ends and inset by g.
         */
        private Shape vert(float start, float end, float x, float g, float r) {
            GeneralPath path = new GeneralPath();
            path.moveTo(x, start + g);
            path.lineTo(x + r, start + g + r);
            path.lineTo(x + r, end - g - r);
            path.lineTo(x, end - g);
            path.lineTo(x - r, end - g - r);
            path.lineTo(x - r, start + g + r);
            path.closePath();
            return path;
        }

        /**
         * Punctuation glyphs show both the colon squares and the dot square unlit, so '.' and ':'
         * always occupy the same visual footprint.
         */
        public Shape getBackground() {

            if (character == '.' || character == ':')
                return DotColon.createShape(true, true, height, width);
            return createSegments(ALL);
        }

        /**
         * '.' and ':' are checked before the mask lookup because neither has a map entry; each
         * lights one half of the DotColon shape.
         */
        public Shape getForeground() {

            if (character == '.') {
                return DotColon.createShape(false, true, height, width);
            } else if (character == ':') {
                return DotColon.createShape(true, false, height, width);
            }

            // Characters without an entry, including any uppercase letter that reaches this class,
            // get an empty foreground rather than an error.
            Integer mask = charMasks.get(character);
            if (mask == null) {
                return createSegments(INVALID);
            } else {
                return createSegments(mask);
            }
        }

        /**
         * Builds one path holding the segments whose bits are set in the mask, all scaled from
         * height and width.
         */
        protected Shape createSegments(int mask) {

            // r is the segment half-thickness and g the gap between segment ends. At height 19, r
            // = 1.1875 and g is about 0.633.
            float r = height / 16;
            float g = height / 30;

            // a and b are the left and right segment centre lines, c the top one, d the middle and
            // e the bottom. At height 19 and width 12 these are 1.1875, 10.8125, 1.1875, 9.5 and
            // 17.8125, so every segment stays a half-thickness inside the glyph box.
            float a = r;
            float b = width - r;
            float c = a;
            float d = height / 2;
            float e = height - r;

            GeneralPath wholeShape = new GeneralPath();

            // The seven tests apply the bit numbering of charMasks: vertical segments span c to d
            // for the upper half and d to e for the lower half, at x = a on the left and x = b on
            // the right.
            if (bitSet(mask, 0)) wholeShape.append(horiz(a, b, c, g, r), false);
            if (bitSet(mask, 1)) wholeShape.append(vert(c, d, a, g, r), false);
            if (bitSet(mask, 2)) wholeShape.append(vert(d, e, a, g, r), false);
            if (bitSet(mask, 3)) wholeShape.append(horiz(a, b, e, g, r), false);
            if (bitSet(mask, 4)) wholeShape.append(vert(d, e, b, g, r), false);
            if (bitSet(mask, 5)) wholeShape.append(vert(c, d, b, g, r), false);
            if (bitSet(mask, 6)) wholeShape.append(horiz(a, b, d, g, r), false);
            return wholeShape;
        }


        /**
         * Shifts the wanted bit down to position 0 and tests it. The unsigned shift makes the
         * result independent of the sign bit.
         */
        public boolean bitSet(int val, int i) {
            val >>>= i;
            return (val & 1) == 1;
        }

        public float getWidth() {
            return width;
        }
    }

    /**
     * Builds the square marks shared by the seven- and fourteen-segment styles for '.' and ':',
     * each mark being width by width.
     */
    private static class DotColon {

        /**
         * colon adds two squares placed symmetrically about the vertical middle, and dot adds one
         * square resting on the bottom edge. Passing both gives the combined background shape.
         */
        static Shape createShape(boolean colon, boolean dot, float height, float width) {
            GeneralPath shape = new GeneralPath();

            // With height 19 and width 2, m is 9.5, so the colon squares span 5.5 to 7.5 and 11.5
            // to 13.5, and the dot spans 17 to 19.
            float m = height / 2;

            // The upper square is closed by returning to its first point and the lower one by
            // closePath; both end up as closed subpaths of one path.
            if (colon) {
                GeneralPath path = new GeneralPath();
                path.moveTo(0, m - (width * 2));
                path.lineTo(width, m - (width * 2));
                path.lineTo(width, m - width);
                path.lineTo(0, m - width);
                path.lineTo(0, m - (width * 2));

                path.moveTo(0, m + width);
                path.lineTo(width, m + width);
                path.lineTo(width, m + (width * 2));
                path.lineTo(0, m + (width * 2));
                path.closePath();

                shape.append(path, false);
            }

            if (dot) {
                GeneralPath path = new GeneralPath();
                path.moveTo(0, height - width);
                path.lineTo(width, height - width);
                path.lineTo(width, height);
                path.lineTo(0, height);
                path.closePath();
                shape.append(path, false);
            }

            return shape;
        }
    }


    /**
     * Fourteen-segment glyph built the same way as the seven-segment one: mask lookup, lowercase
     * keys, DotColon for '.' and ':', and an empty foreground for unmapped characters.
     */
    private static class FourteenSegGlyph implements Glyph {
        float width;
        float height;
        char character;

        /**
         * The fourteen-digit strings put bit 13 on the left and bit 0 on the right. For example,
         * '1' is "00001100000000", which sets bits 8 and 9, the upper and lower right verticals.
         */
        static int ALL = mask("11111111111111");
        static int INVALID = mask("00000000000000");
        static Map<Character, Integer> charMasks = new HashMap<Character, Integer>();

        static {
            charMasks.put('0', mask("11111100000101"));
            charMasks.put('1', mask("00001100000000"));
            charMasks.put('2', mask("10110101010000"));
            charMasks.put('3', mask("10011101010000"));
            charMasks.put('4', mask("01001101010000"));
            charMasks.put('5', mask("11011001010000"));
            charMasks.put('6', mask("11111001010000"));
            charMasks.put('7', mask("10001100000000"));
            charMasks.put('8', mask("11111101010000"));
            charMasks.put('9', mask("11011101010000"));
            charMasks.put('a', mask("11101101010000"));
            charMasks.put('b', mask("10011111110000"));
            charMasks.put('c', mask("11110000000000"));
            charMasks.put('d', mask("10011110100000"));
            charMasks.put('e', mask("11110001010000"));
            charMasks.put('f', mask("11100001000000"));
            charMasks.put('g', mask("11111000010000"));
            charMasks.put('h', mask("01101101010000"));
            charMasks.put('i', mask("10010010100000"));
            charMasks.put('j', mask("00011100000000"));
            charMasks.put('k', mask("01100001000011"));
            charMasks.put('l', mask("01110000000000"));
            charMasks.put('m', mask("01101100001001"));
            charMasks.put('n', mask("01101100001010"));
            charMasks.put('o', mask("11111100000000"));
            charMasks.put('p', mask("11100101010000"));
            charMasks.put('q', mask("11111100000010"));
            charMasks.put('r', mask("11100101010010"));
            charMasks.put('s', mask("11011001010000"));
            charMasks.put('t', mask("10000010100000"));
            charMasks.put('u', mask("01111100000000"));
            charMasks.put('v', mask("01100000000101"));
            charMasks.put('w', mask("01101100000110"));
            charMasks.put('x', mask("00000000001111"));
            charMasks.put('y', mask("01000101110000"));
            charMasks.put('z', mask("10010000000101"));
            charMasks.put(',', mask("00000000000100"));
            charMasks.put(';', mask("00000010000100"));
            charMasks.put('=', mask("00010001010000"));
            charMasks.put('?', mask("10000100110000"));
            charMasks.put('!', mask("10010000001001"));
            charMasks.put('"', mask("00000110000000"));
            charMasks.put('\'', mask("00000000001010"));
            charMasks.put('-', mask("00000001010000"));
            charMasks.put('+', mask("00000011110000"));
            charMasks.put('[', mask("11110000000000"));
            charMasks.put('{', mask("00000000000011"));
            charMasks.put('(', mask("00000000000011"));
            charMasks.put('<', mask("00000000000011"));
            charMasks.put(']', mask("10011100000000"));
            charMasks.put('}', mask("00000000001100"));
            charMasks.put(')', mask("00000000001100"));
            charMasks.put('>', mask("00000000001100"));
            charMasks.put('`', mask("00000000001000"));
            charMasks.put('*', mask("00000011111111"));
            charMasks.put('_', mask("00010000000000"));
            charMasks.put('/', mask("00000000000101"));
            charMasks.put('\\', mask("00000000001010"));
            charMasks.put('|', mask("00000010100000"));
            charMasks.put(' ', mask("00000000000000"));
        }

        /**
         * Same binary parsing as the seven-segment mask: the rightmost character is bit 0.
         */
        static int mask(String s) {
            return Integer.parseInt(s, 2);
        }


        /**
         * Widths follow the seven-segment rules, so both styles space the same string identically
         * at the same height.
         */
        FourteenSegGlyph(float height, char character) {
            this.height = height;
            if (character == '.' || character == ':') {
                width = Math.round(height / 8);
            } else {
                width = Math.round(height / 1.618f);
            }
            this.character = character;
        }

        public Shape getBackground() {

            if (character == '.' || character == ':')
                return DotColon.createShape(true, true, height, width);
            return createSegments(ALL);
        }

        public Shape getForeground() {

            if (character == '.') {
                return DotColon.createShape(false, true, height, width);
            } else if (character == ':') {
                return DotColon.createShape(true, false, height, width);
            }

            Integer mask = charMasks.get(character);
            if (mask == null) {
                return createSegments(INVALID);
            } else {
                return createSegments(mask);
            }
        }

        /**
         * Builds the lit segments from geometry derived from the height. At height 24 and width
         * 15: d = 2, r = 1, g = 0.6, mx = 7.5, my = 12.
         */
        protected Shape createSegments(int mask) {
            float d = height / 12; // segment thickness
            float r = d / 2; // segment half-thickness
            float g = height / 40; // gap

            // dg and rg offset segment ends by a thickness or half-thickness plus the gap; s and l
            // set the short and long legs of the diagonal segments' tips.
            float dg = d + g;
            float rg = r + g;
            float s = g * 2;
            float l = g * 4;

            // mx and my are the glyph centre, where the diagonals, the centre verticals and the
            // two half-width middle bars meet.
            float mx = width / 2;
            float my = height / 2;

            GeneralPath wholeShape = new GeneralPath();

            // Bits 0 to 3 are the diagonals running from near the centre: 0 up to the right, 1
            // down to the right, 2 down to the left, 3 up to the left.
            if (bitSet(mask, 0)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(mx + rg, my - rg - l);
                path.lineTo(mx + rg, my - rg);
                path.lineTo(mx + rg + s, my - rg);
                path.lineTo(width - dg, dg + l);
                path.lineTo(width - dg, dg);
                path.lineTo(width - dg - s, dg);
                path.closePath();
                wholeShape.append(path, false);
            }
            if (bitSet(mask, 1)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(mx + rg, my + rg);
                path.lineTo(mx + rg, my + rg + l);
                path.lineTo(width - dg - s, height - dg);
                path.lineTo(width - dg, height - dg);
                path.lineTo(width - dg, height - dg - l);
                path.lineTo(mx + rg + s, my + rg);
                path.closePath();
                wholeShape.append(path, false);
            }
            if (bitSet(mask, 2)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(dg, height - dg - l);
                path.lineTo(dg, height - dg);
                path.lineTo(dg + s, height - dg);
                path.lineTo(mx - rg, my + rg + l);
                path.lineTo(mx - rg, my + rg);
                path.lineTo(mx - rg - s, my + rg);
                path.closePath();
                wholeShape.append(path, false);
            }
            if (bitSet(mask, 3)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(dg, dg);
                path.lineTo(dg, dg + l);
                path.lineTo(mx - rg - s, my - rg);
                path.lineTo(mx - rg, my - rg);
                path.lineTo(mx - rg, my - rg - l);
                path.lineTo(dg + s, dg);
                path.closePath();
                wholeShape.append(path, false);
            }
            // Bit 4 is the right half of the middle bar, from just right of centre to the right
            // edge; bit 6 below is the left half.
            if (bitSet(mask, 4)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(mx + g, my);
                path.lineTo(mx + rg, my + r);
                path.lineTo(width - dg, my + r);
                path.lineTo(width - g, my);
                path.lineTo(width - dg, my - r);
                path.lineTo(mx + rg, my - r);
                path.closePath();
                wholeShape.append(path, false);
            }
            // Bit 5 is the centre vertical below the middle and bit 7 the one above it; each
            // tapers to a point at the centre.
            if (bitSet(mask, 5)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(mx - r, my + rg);
                path.lineTo(mx - r, height - dg);
                path.lineTo(mx + r, height - dg);
                path.lineTo(mx + r, my + rg);
                path.lineTo(mx, my + g);
                path.closePath();
                wholeShape.append(path, false);
            }
            if (bitSet(mask, 6)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(g, my);
                path.lineTo(dg, my - r);
                path.lineTo(mx - rg, my - r);
                path.lineTo(mx - g, my);
                path.lineTo(mx - rg, my + r);
                path.lineTo(dg, my + r);
                path.closePath();
                wholeShape.append(path, false);
            }
            if (bitSet(mask, 7)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(mx - r, dg);
                path.lineTo(mx + r, dg);
                path.lineTo(mx + r, my - rg);
                path.lineTo(mx, my - g);
                path.lineTo(mx - r, my - rg);
                path.closePath();
                wholeShape.append(path, false);
            }
            // Bits 8 and 9 are the right-hand verticals, upper and lower, one thickness d wide
            // against the right edge with slanted ends.
            if (bitSet(mask, 8)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(width, my - g);
                path.lineTo(width - d, my - rg);
                path.lineTo(width - d, dg);
                path.lineTo(width, g);
                path.closePath();
                wholeShape.append(path, false);
            }
            if (bitSet(mask, 9)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(width, height - g);
                path.lineTo(width - d, height - dg);
                path.lineTo(width - d, my + rg);
                path.lineTo(width, my + g);
                path.closePath();
                wholeShape.append(path, false);
            }
            // Bit 10 is the bottom bar, a trapezoid d thick along the bottom edge.
            if (bitSet(mask, 10)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(g, height);
                path.lineTo(dg, height - d);
                path.lineTo(width - dg, height - d);
                path.lineTo(width - g, height);
                path.closePath();
                wholeShape.append(path, false);
            }
            // Bits 11 and 12 are the left-hand verticals, lower and upper, mirroring bits 9 and 8.
            if (bitSet(mask, 11)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(0, my + g);
                path.lineTo(d, my + rg);
                path.lineTo(d, height - dg);
                path.lineTo(0, height - g);
                path.closePath();
                wholeShape.append(path, false);
            }
            if (bitSet(mask, 12)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(0, g);
                path.lineTo(d, dg);
                path.lineTo(d, my - rg);
                path.lineTo(0, my - g);
                path.closePath();
                wholeShape.append(path, false);
            }
            // Bit 13 is the top bar, mirroring the bottom bar of bit 10.
            if (bitSet(mask, 13)) {
                GeneralPath path = new GeneralPath();
                path.moveTo(g, 0);
                path.lineTo(width - g, 0);
                path.lineTo(width - dg, d);
                path.lineTo(dg, d);
                path.closePath();
                wholeShape.append(path, false);
            }
            return wholeShape;
        }

        /**
         * Same bit test as the seven-segment glyph: shift bit i to position 0 and check it.
         */
        public boolean bitSet(int val, int i) {
            val >>>= i;
            return (val & 1) == 1;
        }

        public float getWidth() {
            return width;
        }
    }


    // 5 column x 7 row bitmap; a cleared bit is a lit dot
    private static class LEDMatrixGlyph implements Glyph {

        /**
         * Because a cleared bit means a lit dot, ALL has every bit clear, which fills the whole
         * 5x7 grid for the background, and INVALID has all five low bits set, which lights
         * nothing.
         */
        static byte[] ALL = new byte[]{00, 00, 00, 00, 00, 00, 00};
        static byte[] INVALID = new byte[]{31, 31, 31, 31, 31, 31, 31};

        /**
         * Row index is the character code minus 32, so ' ' selects the first row. Each row holds
         * seven bytes for the dot rows from top to bottom, and in each byte bit 4 is the leftmost
         * column and bit 0 the rightmost. Literals written with a leading zero are octal in Java;
         * every such literal here is a single digit below 8, so it equals its decimal reading.
         */
        byte[][] codes =
                {

                        {31, 31, 31, 31, 31, 31, 31}, // 32 0x20 <space>     space
                        {19, 19, 19, 19, 19, 31, 19}, // 33 0x21 !           exclamation mark
                        {21, 21, 21, 31, 31, 31, 31}, // 34 0x22 "           quotation mark
                        {21, 21, 00, 21, 00, 21, 21}, // 35 0x23 #           number sign
                        {27, 16, 11, 17, 26, 01, 27}, // 36 0x24 $          dollar sign
                        {07, 06, 29, 27, 23, 12, 28}, // 37 0x25 %           percent
                        {19, 13, 11, 23, 10, 13, 18}, // 38 0x26 &           ampersand
                        {19, 27, 23, 31, 31, 31, 31}, // 39 0x27 '           apostrophe

                        {29, 27, 23, 23, 23, 27, 29}, // 40 0x28 (              left parenth
                        {23, 27, 29, 29, 29, 27, 23}, // 41 0x29 )              right parenth
                        {31, 27, 10, 17, 10, 27, 31}, // 42 0x2A *            asterisk
                        {31, 27, 27, 00, 27, 27, 31}, // 43 0x2B +             plus
                        {31, 31, 31, 31, 19, 27, 23}, // 44 0x2C ,            comma
                        {31, 31, 31, 00, 31, 31, 31}, // 45 0x2D -            hyphen
                        {31, 31, 31, 31, 31, 19, 19}, // 46 0x2E .            period
                        {31, 30, 29, 27, 23, 15, 31}, // 47 0x2F /            slash or divide


                        {17, 14, 12, 10, 06, 14, 17}, // 48 0x30 0            zero
                        {27, 19, 27, 27, 27, 27, 17}, // 49 0x31 1            one
                        {17, 14, 30, 29, 27, 23, 00}, // 50 0x32 2           two
                        {17, 14, 30, 17, 30, 14, 17}, // 51 0x33 3            three
                        {29, 25, 21, 13, 00, 29, 29}, // 52 0x34 4            four
                        {00, 15, 15, 01, 30, 14, 17}, // 53 0x35 5           five
                        {17, 14, 15, 01, 14, 14, 17}, // 54 0x36 6        six
                        {00, 14, 30, 29, 27, 27, 27}, // 55 0x37 7      seven
                        {17, 14, 14, 17, 14, 14, 17}, // 56 0x38 8           eight
                        {17, 14, 14, 16, 30, 14, 17}, // 57 0x39 9        nine
                        {31, 19, 19, 31, 19, 19, 31}, // 58 0x3A :         colon
                        {31, 19, 19, 31, 19, 27, 23}, // 59 0x3B ;         semi-colon

                        {29, 27, 23, 15, 23, 27, 29}, // 60 0x3C`<`      less-than
                        {31, 31, 00, 31, 00, 31, 31}, // 61 0x3D=      equal-symbol
                        {23, 27, 29, 30, 29, 27, 23}, // 62 0x3E`>`    greater-than
                        {17, 14, 30, 29, 27, 31, 27}, // 63 0x3F ?  question-mark
                        {17, 14, 30, 18, 10, 10, 17}, // 64 0x40 @  commercial-at

                        {27, 21, 14, 00, 14, 14, 14}, // 65 0x41 A  capital A
                        {01, 14, 14, 01, 14, 14, 01}, // 66 0x42 B  capital B
                        {17, 14, 15, 15, 15, 14, 17}, // 67 0x43 C  capital C
                        {01, 14, 14, 14, 14, 14, 01}, // 68 0x44 D  capital D
                        {00, 15, 15, 01, 15, 15, 00}, // 69 0x45 E  capital E
                        {00, 15, 15, 01, 15, 15, 15}, // 70 0x46 F  capital F

                        {17, 14, 15, 8, 14, 14, 16}, // 71 0x47    G
                        {14, 14, 14, 00, 14, 14, 14}, // 72 0x48    H
                        {17, 27, 27, 27, 27, 27, 17}, // 73 0x49    I
                        {30, 30, 30, 30, 14, 14, 17}, // 74 0x4A    J
                        {14, 13, 11, 07, 11, 13, 14}, // 75 0x4B    K
                        {15, 15, 15, 15, 15, 15, 00}, // 76 0x4C    L
                        {14, 04, 10, 10, 14, 14, 14}, // 77 0x4D    M
                        {14, 06, 10, 12, 14, 14, 14}, // 78 0x4E    N


                        {17, 14, 14, 14, 14, 14, 17}, // 79 0x4F   O
                        {01, 14, 14, 01, 15, 15, 15}, // 80 0x50   P
                        {17, 14, 14, 14, 10, 13, 18}, // 81 0x51   Q
                        {01, 14, 14, 01, 14, 14, 14}, // 82 0x52   R
                        {17, 14, 15, 17, 30, 14, 17}, // 83 0x53   S
                        {00, 27, 27, 27, 27, 27, 27}, // 84 0x54   T
                        {14, 14, 14, 14, 14, 14, 17}, // 85 0x55   U
                        {14, 14, 14, 14, 14, 21, 27}, // 86 0x56   V
                        {14, 14, 14, 10, 10, 10, 21}, // 87 0x57   W


                        {14, 14, 21, 27, 21, 14, 14}, // 88 0x58   X
                        {14, 14, 21, 27, 27, 27, 27}, // 89 0x59   Y
                        {00, 30, 29, 27, 23, 15, 00}, // 90 0x5A   Z
                        {03, 15, 15, 15, 15, 15, 03}, // 91 0x5B  [
                        {31, 15, 23, 27, 29, 30, 31}, // 92 0x5C   backslash

                        {17, 29, 29, 29, 29, 29, 17}, // 93 0x5D ]
                        {27, 21, 14, 31, 31, 31, 31}, // 94 0x5E ^ circumflex
                        {31, 31, 31, 31, 31, 31, 00}, // 95 0x5F underscore
                        {23, 27, 29, 31, 31, 31, 31}, // 96 0x60 ` grave accent
                        {31, 31, 17, 30, 16, 14, 16}, // 97 0x61 a
                        {15, 15, 9, 06, 14, 14, 01}, // 98 0x62 b
                        {31, 31, 17, 15, 15, 14, 17}, // 99 0x63 c
                        {30, 30, 18, 12, 14, 14, 16}, // 100 d
                        {31, 31, 17, 14, 00, 15, 17}, // 101 e

                        {25, 22, 23, 03, 23, 23, 23}, // 102 0x66 f
                        {31, 16, 14, 14, 16, 30, 17}, // 103 0x67 g
                        {15, 15, 9, 06, 14, 14, 14}, // 104 0x68 h
                        {27, 31, 19, 27, 27, 27, 17}, // 105 0x69 i
                        {29, 31, 25, 29, 29, 13, 19}, // 106 0x6A j
                        {15, 15, 13, 11, 07, 11, 13}, // 107 0x6B k
                        {19, 27, 27, 27, 27, 27, 17}, // 108 0x6C l
                        {31, 31, 05, 10, 10, 14, 14}, // 109 0x6D m
                        {31, 31, 9, 06, 14, 14, 14}, // 110 0x6E n

                        {31, 31, 17, 14, 14, 14, 17}, // 111 0x6F o
                        {31, 31, 01, 14, 01, 15, 15}, // 112 0x70 p
                        {31, 31, 18, 12, 16, 30, 30}, // 113 0x71 q
                        {31, 31, 9, 06, 15, 15, 15}, // 114 0x72 r
                        {31, 31, 17, 15, 17, 30, 01}, // 115 0x73 s


                        {23, 23, 03, 23, 23, 22, 25}, // 116 0x74 t
                        {31, 31, 14, 14, 14, 12, 18}, // 117 0x75 u
                        {31, 31, 14, 14, 14, 21, 27}, // 118 0x76 v
                        {31, 31, 14, 10, 10, 10, 21}, // 119 0x77 w
                        {31, 31, 14, 21, 27, 21, 14}, // 120 0x78 x
                        {31, 31, 14, 14, 16, 30, 17}, // 121 0x79 y
                        {31, 31, 00, 29, 27, 23, 00}, // 122 0x7A z
                        {29, 27, 27, 23, 27, 27, 29}, // 123 0x7B {       left-brace
                        {27, 27, 27, 27, 27, 27, 27}, // 124 0x7C |       vertical-bar
                        {23, 27, 27, 29, 27, 27, 23}, // 125 0x7D }       right-brace
                        {31, 31, 23, 10, 29, 31, 31}, // 126 0x7E ~       tilde
                        {31, 31, 05, 10, 10, 14, 14}, // m
                        {31, 31, 9, 06, 14, 14, 14}, // n
                        {31, 31, 17, 14, 14, 14, 17}, // o
                        {31, 31, 01, 14, 01, 15, 15}, // p
                        {31, 31, 18, 12, 16, 30, 30}, // q
                        {31, 31, 9, 06, 15, 15, 15}, // r
                        {31, 31, 17, 15, 17, 30, 01}, // s
                        {23, 23, 03, 23, 23, 22, 25}, // t
                        {31, 31, 14, 14, 14, 12, 18}, // u
                        {31, 31, 14, 14, 14, 21, 27}, // v
                        {31, 31, 14, 10, 10, 10, 21}, // w
                        {31, 31, 14, 21, 27, 21, 14}, // x
                        {31, 31, 14, 14, 16, 30, 17}, // y
                        {31, 31, 00, 29, 27, 23, 00}, // z
                        {29, 27, 27, 23, 27, 27, 29}, // {       left-brace
                        {27, 27, 27, 27, 27, 27, 27}, // |       vertical-bar
                        {23, 27, 27, 29, 27, 27, 23}, // }       right-brace
                        {31, 31, 23, 10, 29, 31, 31}, // ~       tilde

                };

        /**
         * This style keeps the character's original case, since generateGlyphs lowercases only for
         * the segment styles.
         */
        float width;
        float height;
        char character;

        /**
         * Width is height times 5/7 as a float, so dot-matrix glyphs are not rounded to whole
         * pixels. At height 20 the width is about 14.29.
         */
        public LEDMatrixGlyph(float height, char character) {
            this.height = height;
            this.width = height * .71428573f;
            this.character = character;
        }

        public Shape getBackground() {
            return createSegments(ALL);
        }

        /**
         * Characters below 32 or past the end of the table yield INVALID, an empty foreground over
         * the unlit grid.
         */
        public Shape getForeground() {
            int idx = character - 32;
            if (idx < 0 || idx >= codes.length)
                return createSegments(INVALID);
            byte[] code = codes[idx];
            return createSegments(code);
        }

        /**
         * Lays out 5 columns and 7 rows of ellipses. The 4 gaps across and 6 down, each height /
         * 20, are removed first and the rest is shared equally. At height 20: g = 1, w = (14.29 -
         * 4) / 5 ≈ 2.06 and h = (20 - 6) / 7 = 2.
         */
        private Shape createSegments(byte[] lines) {
            GeneralPath shape = new GeneralPath();

            float g = height / 20f;

            float w = (width - (g * 4)) / 5f;
            float h = (height - (g * 6)) / 7f;

            for (int r = 0; r < 7; r++) {
                byte line = lines[r];
                for (int c = 0; c < 5; c++) {
                    // Column c tests bit 4 - c, so the highest of the five bits is the leftmost
                    // dot. For example, a row value of 27, binary 11011, has only bit 2 clear and
                    // lights only the middle column.
                    if (bitSet(line, 4 - c)) {
                        shape.append(new Ellipse2D.Float(c * w + (c * g), r * h + (r * g), w, h), false);
                    }
                }
            }
            return shape;
        }

        /**
         * The test is inverted compared with the segment glyphs: it returns true when the bit is
         * 0. The byte is widened to int for the shift and narrowed back, which keeps the low bits
         * unchanged for these small positive values.
         */
        public boolean bitSet(byte val, int i) {
            val >>>= i;
            return (val & 1) != 1;
        }

        public float getWidth() {
            return width;
        }
    }


    public Color getGlyphBackground() {
        return glyphBackground;
    }

    /**
     * Only repaint is needed because colours are applied at fill time and are not baked into
     * cached glyph shapes.
     */
    public void setGlyphBackground(Color glyphBackground) {
        this.glyphBackground = glyphBackground;
        repaint();
    }

    public Color getGlyphForeground() {
        return glyphForeground;
    }

    public void setGlyphForeground(Color glyphForeground) {
        this.glyphForeground = glyphForeground;
        repaint();
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Takes SwingConstants values; paintComponent treats anything other than RIGHT or CENTER as
     * left aligned.
     */
    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        repaint();
    }

    /**
     * Returns the raw text passed through TranslationUtils.t with this component, and that result
     * is what alphanumeric mode paints.
     */
    public String getText() {
        return TranslationUtils.t(this, text);
    }

    /**
     * The cache compares text, so a new string rebuilds glyphs without setting dirty. The "text"
     * change event carries the raw strings, not the translated ones.
     */
    public void setText(String text) {
        String old = this.text;
        this.text = text;
        repaint();
        firePropertyChange("text", old, text);
    }

    public Insets getMargin() {
        return margin;
    }

    /**
     * The Insets object is stored as given and read on every paint, so later changes to that same
     * object show up on the next repaint.
     */
    public void setMargin(Insets margin) {
        this.margin = margin;
        repaint();
    }

    public float getGap() {
        return gap;
    }

    /**
     * No cache invalidation is needed because the gap only sets the pad between glyphs at paint
     * time.
     */
    public void setGap(float gap) {
        this.gap = gap;
        repaint();
    }

    public int getStyle() {
        return style;
    }

    /**
     * dirty is set because style is not part of the generateGlyphs cache key, and the same text
     * and height must yield glyphs of the new kind.
     */
    public void setStyle(int style) {
        this.style = style;
        dirty = true;
        repaint();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Mode picks which string is painted; dirty forces a rebuild even if the other string happens
     * to match the cached text.
     */
    public void setMode(int mode) {
        this.mode = mode;
        dirty = true;
        repaint();
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    /**
     * DecimalFormat.applyPattern throws IllegalArgumentException for a malformed pattern. The
     * stored pattern and valueAsText are updated only after it succeeds, and the error dialog is
     * shown otherwise. A null pattern is ignored without any message.
     */
    public void setNumberFormat(String pattern) {
        try {
            if (pattern != null) {
                numberFormatActual.applyPattern(pattern);
                this.numberFormat = pattern;
                valueAsText = numberFormatActual.format(value);
                repaint();
            }
        } catch (IllegalArgumentException e) {
            ErrorUtil.showError("Invalid Pattern: " + pattern);
        }
    }

    public double getValue() {
        return value;
    }

    /**
     * The formatted string is recomputed here rather than at paint time, so painting never
     * formats. For example, with "#0.00", 3.14159 becomes "3.14".
     */
    public void setValue(double value) {
        double old = this.value;
        this.value = value;
        valueAsText = numberFormatActual.format(value);
        repaint();
        firePropertyChange("value", old, value);
    }


    /**
     * A DecimalFormat built from a pattern alone takes its symbols from the default locale, so
     * rebuilding it and reapplying the current value refreshes separators in valueAsText. The
     * border is told about the new locale only when it is a TranslatableTitledBorder.
     */
    public void localeChanged(Locale newLocale) {
        numberFormatActual = new DecimalFormat(numberFormat);
        setValue(getValue());

        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }


    /**
     * Stand-alone demo: the display is put in alphanumeric mode so that pressing Enter in the text
     * field shows the typed text, and both components are handed to ComponentTestHarness.
     */
    public static void main(String[] args) {

        final PMIDigitalDisplay display = new PMIDigitalDisplay();
        display.setMode(MODE_ALPHANUMERIC);

        final JTextField f = new JTextField(10);
        f.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                display.setText(f.getText());
            }
        });

        ComponentTestHarness.test(display, f);
    }


}

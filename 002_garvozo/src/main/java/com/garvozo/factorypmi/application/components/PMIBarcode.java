/*
 * Renders the code property as a one- or two-dimensional barcode on a Swing component, encoding
 * lazily and caching the result. Setters that change the encoded data call changed(), which drops
 * the cached Encoded so the next paint calls encode; setters that only affect drawing just
 * repaint. encode validates the text, adds check characters or padding per format, and turns ZXing
 * module patterns or the built-in MSI routine into bar and space widths or a module matrix.
 * paintComponent then fills the background, applies the rotation and hands the result to
 * paintBars, paintMatrix or, on failure, to the error text.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Displays its code as a barcode in one of 17 formats. One-dimensional codes are drawn with bars
 * of the narrowest bar width and the barcode height, optionally with the code as text beneath;
 * two-dimensional codes (QR, Aztec, PDF 417, Data Matrix) are scaled to fit the component. The
 * bars use the foreground color on the barcode background, and the whole drawing can be rotated.
 * A code that the format can't encode shows the reason instead of a barcode.
 */
public class PMIBarcode extends AbstractVisionComponent {

    /**
     * Values of barcodeType that encode switches on; each _NARROW variant draws its wide elements
     * two narrow bars wide instead of three.
     */
    public static final int CODE39 = 0;
    public static final int CODE39_NARROW = 1;
    public static final int EXT_CODE39 = 2;
    public static final int EXT_CODE39_NARROW = 3;
    public static final int CODE128 = 4;
    public static final int CODABAR = 5;
    public static final int CODABAR_NARROW = 6;
    public static final int INTERLEAVED_25 = 7;
    public static final int INTERLEAVED_25_NARROW = 8;
    public static final int MSI = 9;
    public static final int EAN13 = 10;
    public static final int EAN8 = 11;
    public static final int QR_CODE = 12;
    public static final int DATA_MATRIX = 13;
    public static final int AZTEC = 14;
    public static final int PDF417 = 15;
    public static final int UPC_A = 16;

    /** QR error correction levels by the QR standard's two-bit codes. */
    public static final int QR_EC_M = 0;
    public static final int QR_EC_L = 1;
    public static final int QR_EC_H = 2;
    public static final int QR_EC_Q = 3;

    /**
     * A character's position here is its Code 39 value: code39CheckChar sums positions and encode
     * rejects characters not found, so the order matters.
     */
    private static final String CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    /**
     * May be set to null through setCode; getEncoded then encodes an empty string, which shows "No
     * code".
     */
    private String code = "";
    private int barcodeType = CODE128;
    /**
     * -1 or any value outside 1 to 40 lets the library pick the QR version, because encode2D
     * passes only versions 1 to 40.
     */
    private int qrCodeVersion = -1;
    /**
     * Handed to ErrorCorrectionLevel.forBits; any exception from it is caught in encode and shown
     * as the error.
     */
    private int qrEcLevel = QR_EC_M;
    private boolean showText = true;
    private boolean checkDigit = false;
    /**
     * Bar height in pixels for 1D codes, kept at least 1 by its setter; 2D codes ignore it.
     */
    private int barcodeHeight = 50;
    /**
     * Pixel width of one unit in Encoded.widths; a wide element of ratio 3 at width 2 is 6 pixels.
     */
    private int narrowestBarWidth = 1;
    /**
     * Rotation about the center of the inner area; multiples of 360 skip the transform.
     */
    private int angleDegrees = 0;
    /**
     * Null leaves the inner area unfilled and makes isOpaque return false.
     */
    private Color barcodeBackground = Color.WHITE;

    /** The encoded barcode, rebuilt lazily after any change to what it depends on. */
    private Encoded encoded;
    /**
     * Reused between paints: calculateInnerArea fills this rectangle rather than allocating a new
     * one.
     */
    private Rectangle area;

    public PMIBarcode() {
        setPreferredSize(new Dimension(200, 100));
        setForeground(Color.BLACK);
        // setCode runs changed(), so the first paint encodes this sample in the default Code 128.
        setCode("123456789");
    }

    /**
     * The result of encoding: for 1D codes the widths of alternating bars and spaces (starting
     * with a bar) in narrow-bar units; for 2D codes a module matrix; or the reason it failed.
     */
    static class Encoded {
        /**
         * Null for 2D codes and after a failure; paintBars fills even indexes as bars and skips
         * odd ones as spaces.
         */
        int[] widths;
        BitMatrix matrix;
        /**
         * The caption under 1D bars; some formats replace the input with the digits actually
         * encoded, such as padded or checked numbers.
         */
        String text;
        /**
         * When set, widths and matrix are null and paintComponent draws only this message.
         */
        String error;
    }

    public boolean isOpaque() {
        // Only a fully opaque color lets Swing skip painting what lies beneath; a null or
        // translucent background reports false.
        return barcodeBackground != null && barcodeBackground.getAlpha() == 255;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A copy, so the rotation, color, font and hints set here do not leak into later painting;
        // it is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        area = SwingUtilities.calculateInnerArea(this, area);
        // The fill happens before the rotation, so it covers the whole unrotated inner area at any
        // angle.
        if (barcodeBackground != null) {
            g2.setColor(barcodeBackground);
            g2.fill(area);
        }
        // For example 720 and -360 draw unrotated, while -90 turns the drawing a quarter turn
        // counterclockwise on screen.
        if (angleDegrees % 360 != 0) {
            g2.rotate(Math.toRadians(angleDegrees), area.getCenterX(), area.getCenterY());
        }
        Encoded enc = getEncoded();
        g2.setColor(getForeground());
        g2.setFont(getFont());
        if (enc.error != null) {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The given y is the baseline, so the message sits just above the vertical center.
            drawCentered(g2, enc.error, (int) area.getCenterY());
        } else if (enc.matrix != null) {
            paintMatrix(g2, enc.matrix);
        } else {
            paintBars(g2, enc);
        }
        g2.dispose();
    }

    private void paintBars(Graphics2D g2, Encoded enc) {
        // Total length in narrow units; widths summing to 120 with narrowestBarWidth 2 give 240
        // pixels.
        int units = 0;
        for (int w : enc.widths) {
            units += w;
        }
        int totalWidth = units * narrowestBarWidth;
        FontMetrics fm = g2.getFontMetrics();
        int textHeight = showText ? fm.getHeight() : 0;
        // Centers the bars: an area 300 wide with 240 pixels of bars starts 30 pixels in; bars
        // wider than the area overflow equally on both sides.
        int x = area.x + (area.width - totalWidth) / 2;
        // The bars and the text line beneath them are centered together; textHeight is zero when
        // the text is hidden.
        int y = area.y + (area.height - barcodeHeight - textHeight) / 2;
        // Widths alternate bar, space, bar, starting with a bar as toModuleWidths and msiWidths
        // produce them; spaces only advance x.
        boolean bar = true;
        for (int w : enc.widths) {
            int px = w * narrowestBarWidth;
            if (bar) {
                g2.fillRect(x, y, px, barcodeHeight);
            }
            x += px;
            bar = !bar;
        }
        if (showText) {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // A baseline one ascent below the bars puts the top of the text right under them.
            drawCentered(g2, enc.text, y + barcodeHeight + fm.getAscent());
        }
    }

    private void paintMatrix(Graphics2D g2, BitMatrix m) {
        // The largest whole module size that fits, so every module has the same size.
        int module = Math.max(1, Math.min(area.width / m.getWidth(), area.height / m.getHeight()));
        // With a 25 by 25 matrix in a 200 by 120 area, module is 4, giving a 100 pixel square 50
        // pixels from the left and 10 from the top; a matrix larger than the area keeps 1 pixel
        // modules and spills over each side.
        int x0 = area.x + (area.width - m.getWidth() * module) / 2;
        int y0 = area.y + (area.height - m.getHeight() * module) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    g2.fillRect(x0 + x * module, y0 + y * module, module, module);
                }
            }
        }
    }

    private void drawCentered(Graphics2D g2, String s, int baseline) {
        FontMetrics fm = g2.getFontMetrics();
        // Centered horizontally in the inner area; a string wider than the area starts left of it.
        g2.drawString(s, area.x + (area.width - fm.stringWidth(s)) / 2, baseline);
    }

    protected Encoded getEncoded() {
        // Encodes at most once per change: paints between two calls of changed() reuse the same
        // result.
        if (encoded == null) {
            encoded = encode(code == null ? "" : code);
        }
        return encoded;
    }

    /**
     * Encodes the text in the current format.
     */
    protected Encoded encode(String text) {
        Encoded enc = new Encoded();
        // The caption defaults to the input; branches that alter the encoded data overwrite it.
        enc.text = text;
        if (text.isEmpty()) {
            enc.error = "No code";
            return enc;
        }
        try {
            switch (barcodeType) {
                case CODE39:
                case CODE39_NARROW:
                case EXT_CODE39:
                case EXT_CODE39_NARROW: {
                    // Extended formats first turn full ASCII into shift pairs, so the check below
                    // only sees basic characters; basic formats reject lowercase and anything else
                    // outside CODE39_CHARS.
                    boolean extended = barcodeType == EXT_CODE39 || barcodeType == EXT_CODE39_NARROW;
                    String basic = extended ? toExtendedCode39(text) : text;
                    for (char c : basic.toCharArray()) {
                        if (CODE39_CHARS.indexOf(c) < 0) {
                            throw new IllegalArgumentException("Invalid character for Code 39: '" + c + "'");
                        }
                    }
                    // The mod 43 character is computed over the basic text, shift pairs included,
                    // and appended before encoding; "AB" becomes "ABL".
                    if (checkDigit) {
                        basic = basic + code39CheckChar(basic);
                    }
                    boolean narrow = barcodeType == CODE39_NARROW || barcodeType == EXT_CODE39_NARROW;
                    // toWidths reduces each run of the writer's modules to 1 or the wide ratio, so
                    // the drawn ratio follows the chosen variant.
                    enc.widths = toWidths(new Code39Writer().encode(basic), narrow ? 2 : 3);
                    // Only basic Code 39 shows the check character in the caption; extended codes
                    // keep the text as typed, since their basic text holds shift pairs.
                    if (checkDigit && !extended) {
                        enc.text = basic;
                    }
                    break;
                }
                case CODE128:
                    // Code 128 keeps its real module widths of 1 to 4, so no wide ratio applies.
                    enc.widths = toModuleWidths(new Code128Writer().encode(text));
                    break;
                case CODABAR:
                case CODABAR_NARROW: {
                    String data = text;
                    if (checkDigit) {
                        // Adds start and stop letters when missing and the mod 16 check before the
                        // stop; "123" becomes "A123-A".
                        data = codabarWithCheck(data);
                    }
                    enc.widths = toWidths(new CodaBarWriter().encode(data), barcodeType == CODABAR_NARROW ? 2 : 3);
                    break;
                }
                case INTERLEAVED_25:
                case INTERLEAVED_25_NARROW: {
                    String digits = text;
                    // Digits are checked before the check digit and padding are added: "1234" gets
                    // check 8, and the odd "12348" is padded to "012348", which becomes the
                    // caption.
                    requireDigits(digits);
                    if (checkDigit) {
                        digits = digits + mod10Check(digits);
                    }
                    // Interleaved 2 of 5 encodes digit pairs, so an odd count gets a leading zero.
                    if (digits.length() % 2 == 1) {
                        digits = "0" + digits;
                    }
                    enc.widths = toWidths(new ITFWriter().encode(digits), barcodeType == INTERLEAVED_25_NARROW ? 2 : 3);
                    enc.text = digits;
                    break;
                }
                case MSI: {
                    requireDigits(text);
                    // "1234" gets the Luhn digit 4, giving "12344".
                    String digits = checkDigit ? text + msiCheck(text) : text;
                    enc.widths = msiWidths(digits);
                    enc.text = digits;
                    break;
                }
                case EAN13:
                    // Any exception the EAN writers throw for bad input is caught below and its
                    // message shown.
                    enc.widths = toModuleWidths(new EAN13Writer().encode(text));
                    break;
                case EAN8:
                    enc.widths = toModuleWidths(new EAN8Writer().encode(text));
                    break;
                case UPC_A:
                    // A UPC-A code is an EAN-13 code with a leading zero.
                    requireDigits(text);
                    enc.widths = toModuleWidths(new EAN13Writer().encode("0" + text));
                    break;
                case QR_CODE:
                case DATA_MATRIX:
                case AZTEC:
                case PDF417:
                    enc.matrix = encode2D(text);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown barcode format: " + barcodeType);
            }
        } catch (Exception e) {
            // Clearing both keeps a half-built result from being drawn; an exception without a
            // message shows its class name, such as NullPointerException.
            enc.widths = null;
            enc.matrix = null;
            enc.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        return enc;
    }

    private BitMatrix encode2D(String text) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A zero margin and the 0 by 0 size requested below leave the quiet zone to the background
        // fill and the scaling to paintMatrix.
        hints.put(EncodeHintType.MARGIN, 0);
        BarcodeFormat format;
        switch (barcodeType) {
            case QR_CODE:
                format = BarcodeFormat.QR_CODE;
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.forBits(qrEcLevel));
                if (qrCodeVersion >= 1 && qrCodeVersion <= 40) {
                    hints.put(EncodeHintType.QR_VERSION, qrCodeVersion);
                }
                break;
            case DATA_MATRIX:
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case AZTEC:
                format = BarcodeFormat.AZTEC;
                break;
            default:
                // Only PDF 417 reaches here, as encode calls this method for the four 2D formats
                // alone.
                format = BarcodeFormat.PDF_417;
                break;
        }
        return new MultiFormatWriter().encode(text, format, 0, 0, hints);
    }

    private static void requireDigits(String s) {
        // Requires at least one digit; encode has already turned the empty string into "No code".
        if (!s.matches("[0-9]+")) {
            throw new IllegalArgumentException("Only digits can be encoded: " + s);
        }
    }

    /**
     * Runs of equal modules as widths, where every run longer than one module is a wide element
     * drawn wideRatio narrow bars wide.
     */
    static int[] toWidths(boolean[] modules, int wideRatio) {
        // Modules 1,1,0,1 give runs 2,1,1 and, with wideRatio 3, widths 3,1,1.
        int[] runs = toModuleWidths(modules);
        for (int i = 0; i < runs.length; i++) {
            runs[i] = runs[i] > 1 ? wideRatio : 1;
        }
        return runs;
    }

    /**
     * Runs of equal modules, starting with the first bar.
     */
    static int[] toModuleWidths(boolean[] modules) {
        int start = 0;
        int end = modules.length;
        // Leading and trailing spaces are dropped so the widths start and end with a bar; input
        // with no bar gives an empty array.
        while (start < end && !modules[start]) {
            start++;
        }
        while (end > start && !modules[end - 1]) {
            end--;
        }
        java.util.List<Integer> runs = new java.util.ArrayList<>();
        int i = start;
        while (i < end) {
            int j = i;
            // Each run counts consecutive equal modules: 1,1,0,0,0,1 gives 2,3,1.
            while (j < end && modules[j] == modules[i]) {
                j++;
            }
            runs.add(j - i);
            i = j;
        }
        int[] result = new int[runs.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = runs.get(k);
        }
        return result;
    }

    /**
     * The modulo 43 check character of a Code 39 text.
     */
    static char code39CheckChar(String basic) {
        int sum = 0;
        for (char c : basic.toCharArray()) {
            // encode has already rejected characters outside CODE39_CHARS, so indexOf finds every
            // character here.
            sum += CODE39_CHARS.indexOf(c);
        }
        // "AB" sums 10 + 11 = 21, which is 'L'.
        return CODE39_CHARS.charAt(sum % 43);
    }

    /**
     * Full ASCII Code 39: each character outside the basic set becomes a shift character ($, %, /
     * or +) followed by a basic character.
     */
    static String toExtendedCode39(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Only 7-bit ASCII can be shifted; anything above 127 fails.
            if (c > 127) {
                throw new IllegalArgumentException("Invalid character for Extended Code 39: '" + c + "'");
            }
            // These basic characters stand for themselves; all others become two-character shift
            // pairs.
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || c == ' ' || c == '-' || c == '.') {
                sb.append(c);
            } else if (c == 0) {
                sb.append("%U");
            } else if (c <= 26) {
                sb.append('$').append((char) ('A' + c - 1));
            } else if (c <= 31) {
                sb.append('%').append((char) ('A' + c - 27));
            } else if (c == '$' || c == '%' || c == '+' || c == '/') {
                // These stand for themselves only in basic Code 39; in full ASCII they are shifted.
                sb.append('/').append((char) ('A' + c - '!'));
            } else if (c >= '!' && c <= ',') {
                // '!' to ',' map to /A to /L, so '#' becomes "/C"; the branch above uses the same
                // formula, giving '$' "/D" and '/' "/O".
                sb.append('/').append((char) ('A' + c - '!'));
            } else if (c == ':') {
                sb.append("/Z");
            } else if (c >= ';' && c <= '?') {
                // ';' to '?' map to %F to %J, and below, '[' to '_' map to %K to %O.
                sb.append('%').append((char) ('F' + c - ';'));
            } else if (c == '@') {
                sb.append("%V");
            } else if (c >= '[' && c <= '_') {
                sb.append('%').append((char) ('K' + c - '['));
            } else if (c == '`') {
                sb.append("%W");
            } else if (c >= 'a' && c <= 'z') {
                // Lowercase letters map to +A to +Z, so 'a' becomes "+A".
                sb.append('+').append((char) ('A' + c - 'a'));
            } else {
                // { | } ~ DEL
                sb.append('%').append((char) ('P' + c - '{'));
            }
        }
        return sb.toString();
    }

    /**
     * A character's position is its Codabar value 0 to 15 in the mod 16 sum; the start and stop
     * letters are weighted separately.
     */
    private static final String CODABAR_CHARS = "0123456789-$:/.+";

    /**
     * Adds the modulo 16 check character before the stop character. Start and stop characters
     * (A-D) count toward the sum; they are added as A when missing.
     */
    static String codabarWithCheck(String data) {
        // Upper-casing lets lowercase start and stop letters be recognized.
        String upper = data.toUpperCase();
        String start = "A", stop = "A", body = upper;
        if (!upper.isEmpty() && "ABCD".indexOf(upper.charAt(0)) >= 0) {
            start = upper.substring(0, 1);
            body = upper.substring(1);
        }
        // The stop is taken from what remains after the start, so a lone "A" becomes the start and
        // the default stop A is added.
        if (!body.isEmpty() && "ABCD".indexOf(body.charAt(body.length() - 1)) >= 0) {
            stop = body.substring(body.length() - 1);
            body = body.substring(0, body.length() - 1);
        }
        // Start and stop letters A to D count 16 to 19.
        int sum = 16 + "ABCD".indexOf(start.charAt(0)) + 16 + "ABCD".indexOf(stop.charAt(0));
        for (char c : body.toCharArray()) {
            int v = CODABAR_CHARS.indexOf(c);
            if (v < 0) {
                throw new IllegalArgumentException("Invalid character for Codabar: '" + c + "'");
            }
            sum += v;
        }
        // The check brings the sum up to a multiple of 16: "123" sums 16 + 16 + 1 + 2 + 3 = 38, so
        // the check is 10, the character '-'.
        int check = (16 - sum % 16) % 16;
        return start + body + CODABAR_CHARS.charAt(check) + stop;
    }

    /**
     * The weighted modulo 10 check digit (weights 3 and 1 from the right), as used by Interleaved
     * 2 of 5.
     */
    static int mod10Check(String digits) {
        int sum = 0;
        // The rightmost digit is weighted 3, then 1, 3, alternately leftward.
        boolean three = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            sum += three ? d * 3 : d;
            three = !three;
        }
        // The outer % 10 maps a sum that already ends in 0 to check 0 rather than 10; "1234" sums
        // 22 and gets 8.
        return (10 - sum % 10) % 10;
    }

    /**
     * The MSI modulo 10 (Luhn) check digit.
     */
    static int msiCheck(String digits) {
        int sum = 0;
        // Luhn doubles the rightmost digit and every second digit leftward from it.
        boolean dbl = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                // Taking 9 from a doubled digit above 9 equals summing its two digits: 7 doubles
                // to 14 and counts 5.
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return (10 - sum % 10) % 10;
    }

    /**
     * MSI: a wide bar and narrow space to start, four bits per digit (a 1 is a wide bar and
     * narrow space, a 0 a narrow bar and wide space), and a narrow bar, wide space, narrow bar to
     * stop. Wide elements are two narrow bars wide.
     */
    static int[] msiWidths(String digits) {
        // Two start elements, eight per digit (four bits, each a bar and a space) and three stop
        // elements; "12" needs 21.
        int[] w = new int[2 + digits.length() * 8 + 3];
        int i = 0;
        w[i++] = 2;
        w[i++] = 1;
        for (char c : digits.toCharArray()) {
            int d = c - '0';
            // Bits go most significant first: digit 5 (0101) gives 1,2, 2,1, 1,2, 2,1.
            for (int bit = 3; bit >= 0; bit--) {
                boolean one = ((d >> bit) & 1) == 1;
                w[i++] = one ? 2 : 1;
                w[i++] = one ? 1 : 2;
            }
        }
        w[i++] = 1;
        w[i++] = 2;
        // The stop ends on a bar, keeping the bar-first alternation paintBars expects.
        w[i] = 1;
        return w;
    }

    private void changed() {
        // Used by setters that alter the encoded data; drawing-only settings call repaint alone.
        encoded = null;
        repaint();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        String old = this.code;
        this.code = code;
        changed();
        firePropertyChange("code", old, code);
    }

    public int getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(int barcodeType) {
        int old = this.barcodeType;
        this.barcodeType = barcodeType;
        changed();
        firePropertyChange("barcodeType", old, barcodeType);
    }

    public int getQrCodeVersion() {
        return qrCodeVersion;
    }

    public void setQrCodeVersion(int qrCodeVersion) {
        // Drops the cached encoding even when the current format is not QR.
        this.qrCodeVersion = qrCodeVersion;
        changed();
    }

    public int getQrEcLevel() {
        return qrEcLevel;
    }

    public void setQrEcLevel(int qrEcLevel) {
        this.qrEcLevel = qrEcLevel;
        changed();
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        repaint();
    }

    public boolean isCheckDigit() {
        return checkDigit;
    }

    public void setCheckDigit(boolean checkDigit) {
        this.checkDigit = checkDigit;
        changed();
    }

    public int getBarcodeHeight() {
        return barcodeHeight;
    }

    public void setBarcodeHeight(int barcodeHeight) {
        // Clamped to at least 1 pixel so the bars never vanish.
        this.barcodeHeight = Math.max(1, barcodeHeight);
        repaint();
    }

    public int getNarrowestBarWidth() {
        return narrowestBarWidth;
    }

    public void setNarrowestBarWidth(int narrowestBarWidth) {
        // Clamped to at least 1 so no element collapses to zero pixels.
        this.narrowestBarWidth = Math.max(1, narrowestBarWidth);
        repaint();
    }

    public int getAngleDegrees() {
        return angleDegrees;
    }

    public void setAngleDegrees(int angleDegrees) {
        int old = this.angleDegrees;
        this.angleDegrees = angleDegrees;
        firePropertyChange("angleDegrees", old, angleDegrees);
        repaint();
    }

    public Color getBarcodeBackground() {
        return barcodeBackground;
    }

    public void setBarcodeBackground(Color barcodeBackground) {
        Color old = this.barcodeBackground;
        this.barcodeBackground = barcodeBackground;
        firePropertyChange("barcodeBackground", old, barcodeBackground);
        repaint();
    }
}

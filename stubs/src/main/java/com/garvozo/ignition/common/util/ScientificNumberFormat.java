// Stand-in for the host platform: a number format that writes ordinary magnitudes as plain decimals with a few significant digits and very small or very large ones in scientific notation.
package com.garvozo.ignition.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class ScientificNumberFormat extends NumberFormat {
    private static final int DEFAULT_SIG_DIGITS = 5;
    private static final double DEFAULT_THRESHOLD = 0.0001;
    private static final ScientificNumberFormat SHARED = new ScientificNumberFormat();

    private final int sigDigits;
    private final double threshold;

    public ScientificNumberFormat() {
        this(DEFAULT_SIG_DIGITS, DEFAULT_THRESHOLD);
    }

    /**
     * @param sigDigits the significant digits shown
     * @param threshold magnitudes below this (other than zero), and magnitudes of 10^sigDigits and
     *                  more, are written in scientific notation
     */
    public ScientificNumberFormat(int sigDigits, double threshold) {
        this.sigDigits = Math.max(1, sigDigits);
        this.threshold = threshold;
    }

    public static ScientificNumberFormat getShared() {
        return SHARED;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            return toAppendTo.append(number);
        }
        double mag = Math.abs(number);
        if (mag != 0 && (mag < threshold || mag >= Math.pow(10, sigDigits))) {
            StringBuilder pattern = new StringBuilder("0.");
            for (int i = 1; i < sigDigits; i++) {
                pattern.append('#');
            }
            pattern.append("E0");
            return toAppendTo.append(new DecimalFormat(pattern.toString()).format(number));
        }
        BigDecimal rounded = new BigDecimal(number).round(new MathContext(sigDigits));
        DecimalFormat plain = new DecimalFormat("#,##0");
        plain.setMaximumFractionDigits(Math.max(0, rounded.scale()));
        return toAppendTo.append(plain.format(rounded));
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        DecimalFormat f = new DecimalFormat("#,##0.###E0");
        Number n = f.parse(source.toUpperCase(), parsePosition);
        if (n == null) {
            parsePosition.setErrorIndex(-1);
            parsePosition.setIndex(0);
            n = new DecimalFormat("#,##0.###").parse(source, parsePosition);
        }
        return n;
    }
}

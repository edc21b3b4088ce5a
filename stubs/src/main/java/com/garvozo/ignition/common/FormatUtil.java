// Stand-in for the host platform: number formats of a locale (common).
package com.garvozo.ignition.common;

import java.text.NumberFormat;
import java.util.Locale;

public class FormatUtil {
    public static NumberFormat getNumberInstance(Locale locale) {
        return NumberFormat.getNumberInstance(locale);
    }

    public static NumberFormat getCurrencyInstance(Locale locale) {
        return NumberFormat.getCurrencyInstance(locale);
    }

    public static NumberFormat getPercentInstance(Locale locale) {
        return NumberFormat.getPercentInstance(locale);
    }

    /** How a duration is written: "1 days 2 hours 3 minutes 4 seconds", "1d 2h 3m 4s" or "26:03:04". */
    public enum DurationFormatStyle {
        LONG, SHORT, TIMER
    }

    /** A duration in the long style ("1 days 2 hours 3 minutes 4 seconds"). */
    public static String formatDuration(long millis) {
        return formatDuration(millis, DurationFormatStyle.LONG);
    }

    /** The time passed since the moment (epoch milliseconds), in the long style. */
    public static String formatDurationSince(long startMillis) {
        return formatDuration(System.currentTimeMillis() - startMillis);
    }

    /** A byte count in the largest unit that keeps it at 1 or more: "512 B", "1.5 KB", "2.3 MB"... */
    public static String formatByteSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = 0;
        while (Math.abs(v) >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return u == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", v, units[u]);
    }

    /** A duration in the given style; units above the largest non-zero one are left out. */
    public static String formatDuration(long millis, DurationFormatStyle style) {
        long seconds = Math.max(0L, millis) / 1000L;
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (style == DurationFormatStyle.TIMER) {
            return String.format("%d:%02d:%02d", days * 24 + hours, minutes, secs);
        }
        boolean shortStyle = style == DurationFormatStyle.SHORT;
        String[] units = shortStyle ? new String[]{"d", "h", "m", "s"} : new String[]{" days", " hours", " minutes", " seconds"};
        long[] values = {days, hours, minutes, secs};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0 || sb.length() > 0 || i == values.length - 1) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(values[i]).append(units[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The pattern with MessageFormat arguments ({0}, {1}, ...) filled in; the pattern as it is
     * when there are no arguments or it is no valid MessageFormat pattern.
     */
    public static String formatSafe(String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            return java.text.MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}

// Stand-in for the host platform: a timeline parsed from text. A time-of-day timeline is a comma
// separated list of ranges such as "8:00-12:00, 13:00-17:30" (hours, minutes and optional seconds;
// "24:00" ends a range at midnight), giving segments in milliseconds from midnight.
package com.garvozo.ignition.common.util;

import java.text.ParseException;

public class Timeline extends TimelineList {
    private static final long serialVersionUID = 1L;

    public enum TimelineStyle {
        TimeOfDay
    }

    public interface TimelineParser {
        Timeline parse(String text) throws ParseException;
    }

    public static TimelineParser createParser(TimelineStyle style) {
        return Timeline::parseTimeOfDay;
    }

    private static long parseTime(String t, String whole) throws ParseException {
        String[] parts = t.trim().split(":");
        if (parts.length < 1 || parts.length > 3 || parts[0].isEmpty()) {
            throw new ParseException("Invalid time \"" + t + "\" in \"" + whole + "\"", 0);
        }
        long[] max = {24, 59, 59};
        long ms = 0;
        long[] unit = {3600000L, 60000L, 1000L};
        for (int i = 0; i < parts.length; i++) {
            long v;
            try {
                v = Long.parseLong(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid time \"" + t + "\" in \"" + whole + "\"", 0);
            }
            if (v < 0 || v > max[i]) {
                throw new ParseException("Invalid time \"" + t + "\" in \"" + whole + "\"", 0);
            }
            ms += v * unit[i];
        }
        if (ms > 86400000L) {
            throw new ParseException("Time past midnight: \"" + t + "\"", 0);
        }
        return ms;
    }

    static Timeline parseTimeOfDay(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            throw new ParseException("Empty timeline", 0);
        }
        Timeline timeline = new Timeline();
        for (String range : text.split(",")) {
            String[] ends = range.split("-");
            if (ends.length != 2) {
                throw new ParseException("Invalid range \"" + range.trim() + "\"", 0);
            }
            long start = parseTime(ends[0], text);
            long end = parseTime(ends[1], text);
            if (end <= start) {
                throw new ParseException("Range ends before it starts: \"" + range.trim() + "\"", 0);
            }
            timeline.add(new TimeSegment(start, end));
        }
        return timeline;
    }
}

// Stand-in for the host platform: matches a date between two dates; a null bound is open.
package com.garvozo.ignition.common.alarming.query.conditions;

import java.util.Date;

public class DateTimeCondition implements Condition {
    private static final long serialVersionUID = 1L;

    private final Date start;
    private final Date end;
    private final boolean startInclusive;
    private final boolean endInclusive;

    public DateTimeCondition(Date start, Date end, boolean startInclusive, boolean endInclusive) {
        this.start = start;
        this.end = end;
        this.startInclusive = startInclusive;
        this.endInclusive = endInclusive;
    }

    @Override
    public boolean matches(Object value) {
        if (!(value instanceof Date)) {
            return false;
        }
        long t = ((Date) value).getTime();
        if (start != null && (t < start.getTime() || (!startInclusive && t == start.getTime()))) {
            return false;
        }
        return end == null || (t < end.getTime() || (endInclusive && t == end.getTime()));
    }
}

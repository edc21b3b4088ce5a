// Stand-in for the host platform: a sorted list of time segments, each a start and an end offset
// in milliseconds (for a time-of-day timeline, from midnight).
package com.garvozo.ignition.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimelineList implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class TimeSegment implements Serializable {
        private static final long serialVersionUID = 1L;

        private final long start;
        private final long end;

        public TimeSegment(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public boolean contains(long t) {
            return t >= start && t < end;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TimeSegment && ((TimeSegment) o).start == start && ((TimeSegment) o).end == end;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(start) * 31 + Long.hashCode(end);
        }

        @Override
        public String toString() {
            return start + "-" + end;
        }
    }

    protected final List<TimeSegment> segments = new ArrayList<>();

    /** Adds a segment, merging it with those it overlaps or touches. */
    public void add(TimeSegment segment) {
        long s = segment.getStart();
        long e = segment.getEnd();
        List<TimeSegment> keep = new ArrayList<>();
        for (TimeSegment t : segments) {
            if (t.getEnd() < s || t.getStart() > e) {
                keep.add(t);
            } else {
                s = Math.min(s, t.getStart());
                e = Math.max(e, t.getEnd());
            }
        }
        keep.add(new TimeSegment(s, e));
        keep.sort(Comparator.comparingLong(TimeSegment::getStart));
        segments.clear();
        segments.addAll(keep);
    }

    public List<TimeSegment> getSegments() {
        return Collections.unmodifiableList(segments);
    }

    public boolean contains(long t) {
        for (TimeSegment s : segments) {
            if (s.contains(t)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }
}

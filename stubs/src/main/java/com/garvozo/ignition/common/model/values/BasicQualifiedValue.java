// Stand-in for the host platform: a plain, immutable qualified value.
package com.garvozo.ignition.common.model.values;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class BasicQualifiedValue implements QualifiedValue, Serializable {
    private static final long serialVersionUID = 1L;

    private final Object value;
    private final QualityCode quality;
    private final Date timestamp;

    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good);
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this(value, quality, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality, Date timestamp) {
        this.value = value;
        this.quality = quality == null ? QualityCode.Good : quality;
        this.timestamp = timestamp;
    }

    /** A copy of another qualified value; null (as in new BasicQualifiedValue(null)) gives a good null value stamped now. */
    public BasicQualifiedValue(QualifiedValue other) {
        this(other == null ? null : other.getValue(), other == null ? QualityCode.Good : other.getQuality(),
            other == null ? new java.util.Date() : other.getTimestamp());
    }

    /** The object itself when it is a qualified value, else a good value of it stamped now. */
    public static QualifiedValue fromObject(Object value) {
        if (value instanceof QualifiedValue qv) {
            return qv;
        }
        return new BasicQualifiedValue(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedValue q && Objects.equals(value, q.getValue())
            && Objects.equals(quality, q.getQuality()) && Objects.equals(timestamp, q.getTimestamp());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, quality, timestamp);
    }

    @Override
    public String toString() {
        return "[" + value + ", " + quality + ", " + timestamp + "]";
    }
}

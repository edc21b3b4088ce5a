// Stand-in for the host platform: copies of values that may be changed in place.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloneUtil {
    /** A copy whose arrays (at every depth), lists and dates are copies; other values are shared. */
    public static Object cloneValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            Object copy = Array.newInstance(value.getClass().getComponentType(), n);
            for (int i = 0; i < n; i++) {
                Array.set(copy, i, cloneValue(Array.get(value, i)));
            }
            return copy;
        }
        if (value instanceof List<?> l) {
            List<Object> copy = new ArrayList<>(l.size());
            for (Object o : l) {
                copy.add(cloneValue(o));
            }
            return copy;
        }
        if (value instanceof Date d) {
            return new Date(d.getTime());
        }
        return value;
    }

    /** The value copied as cloneValue does, with the same quality and timestamp; null for null. */
    public static QualifiedValue cloneQualifiedValue(QualifiedValue qv) {
        if (qv == null) {
            return null;
        }
        return new BasicQualifiedValue(cloneValue(qv.getValue()), qv.getQuality(), qv.getTimestamp());
    }
}

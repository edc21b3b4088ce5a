// Stand-in for the host platform: an element of an array value, by one index per dimension
// ("[2]" or "[1][0]"). Arrays and lists are both indexed.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public class ArrayIndex implements SubIndex {
    private final int[] indices;

    public ArrayIndex(int... indices) {
        if (indices.length == 0) {
            throw new IllegalArgumentException("An array index needs at least one index");
        }
        this.indices = indices.clone();
    }

    private static Object get(Object container, int i) {
        if (container instanceof List<?> l) {
            return l.get(i);
        }
        return Array.get(container, i);
    }

    @Override
    public QualifiedValue extractValue(QualifiedValue whole) {
        Object v = whole.getValue();
        try {
            for (int i : indices) {
                if (v == null) {
                    break;
                }
                v = get(v, i);
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return new BasicQualifiedValue(null, QualityCode.Bad_OutOfRange, whole.getTimestamp());
        }
        return new BasicQualifiedValue(v, whole.getQuality(), whole.getTimestamp());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public QualityCode updateValue(QualifiedValue whole, QualifiedValue newValue) {
        Object container = whole.getValue();
        try {
            for (int k = 0; k < indices.length - 1; k++) {
                container = get(container, indices[k]);
            }
            if (container == null) {
                return QualityCode.Bad_OutOfRange;
            }
            int last = indices[indices.length - 1];
            Object value = newValue == null ? null : newValue.getValue();
            if (container instanceof List l) {
                l.set(last, value);
            } else {
                Class<?> ct = container.getClass().getComponentType();
                Array.set(container, last, value == null ? null : TypeUtilities.coerce(value, ct));
            }
            return QualityCode.Good;
        } catch (IndexOutOfBoundsException e) {
            return QualityCode.Bad_OutOfRange;
        } catch (ClassCastException | IllegalArgumentException | UnsupportedOperationException e) {
            return QualityCode.Error_TypeConversion;
        }
    }

    @Override
    public Class<?> getClass(QualifiedValue whole) {
        Object v = whole == null ? null : whole.getValue();
        if (v == null || !v.getClass().isArray()) {
            return null;
        }
        Class<?> c = v.getClass();
        for (int k = 0; k < indices.length && c != null; k++) {
            c = c.getComponentType();
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayIndex a && Arrays.equals(indices, a.indices);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(indices);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i : indices) {
            sb.append('[').append(i).append(']');
        }
        return sb.toString();
    }
}

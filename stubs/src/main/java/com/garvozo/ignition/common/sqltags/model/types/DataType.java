// Stand-in for the host platform: the data types of tag values, each with its Java type.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.Dataset;

import java.util.Date;

public enum DataType {
    Int1(Byte.class), Int2(Short.class), Int4(Integer.class), Int8(Long.class),
    Float4(Float.class), Float8(Double.class), Boolean(Boolean.class), String(String.class),
    DateTime(Date.class), Text(String.class), DataSet(Dataset.class),
    Int1Array(Byte[].class), Int2Array(Short[].class), Int4Array(Integer[].class), Int8Array(Long[].class),
    Float4Array(Float[].class), Float8Array(Double[].class), BooleanArray(Boolean[].class),
    StringArray(String[].class), DateTimeArray(Date[].class);

    private final Class<?> javaType;

    DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The array types (Int4Array, StringArray, ...). */
    public boolean isArray() {
        return javaType.isArray();
    }

    public boolean isNumeric() {
        return Number.class.isAssignableFrom(javaType);
    }

    /** Float4 and Float8. */
    public boolean isFloatingPoint() {
        return javaType == Float.class || javaType == Double.class;
    }

    /** The data type of a Java type (primitives as their wrappers); String for types no data type has. */
    public static DataType getTypeForClass(Class<?> clazz) {
        if (clazz == null) {
            return String;
        }
        Class<?> c = clazz.isPrimitive() ? wrap(clazz) : clazz;
        if (c.isArray() && c.getComponentType().isPrimitive()) {
            c = java.lang.reflect.Array.newInstance(wrap(c.getComponentType()), 0).getClass();
        }
        for (DataType t : values()) {
            if (t != Text && t.javaType.equals(c)) {
                return t;
            }
        }
        if (Dataset.class.isAssignableFrom(c)) {
            return DataSet;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DateTime;
        }
        return String;
    }

    private static Class<?> wrap(Class<?> p) {
        if (p == int.class) {
            return Integer.class;
        }
        if (p == long.class) {
            return Long.class;
        }
        if (p == short.class) {
            return Short.class;
        }
        if (p == byte.class) {
            return Byte.class;
        }
        if (p == float.class) {
            return Float.class;
        }
        if (p == double.class) {
            return Double.class;
        }
        if (p == boolean.class) {
            return Boolean.class;
        }
        return p;
    }
}

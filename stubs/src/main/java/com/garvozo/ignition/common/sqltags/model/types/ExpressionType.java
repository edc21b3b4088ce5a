// Stand-in for the host platform: how a client tag gets its value (by an int code).
package com.garvozo.ignition.common.sqltags.model.types;

public enum ExpressionType {
    None, Expression, SQL_Query, Named_Query;

    /** The type of the code (its ordinal), or null for a null or unknown code. */
    public static ExpressionType getTypeForValue(Integer value) {
        if (value == null || value < 0 || value >= values().length) {
            return null;
        }
        return values()[value];
    }

    public int getIntValue() {
        return ordinal();
    }
}

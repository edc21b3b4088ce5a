// Stand-in for the host platform: type utilities (common).
package com.garvozo.ignition.common;

public class TypeUtilities {
    /**
     * The value as an Integer: a number's int value, a text parsed (decimals truncated), a boolean
     * as 1 or 0; null for null.
     *
     * @throws NumberFormatException for text that is no number, or a value of another type
     */
    public static Integer toInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (value instanceof String s) {
            String t = s.trim();
            try {
                return Integer.valueOf(t);
            } catch (NumberFormatException e) {
                return new java.math.BigDecimal(t).intValue();
            }
        }
        throw new NumberFormatException("Cannot convert " + value.getClass().getName() + " to an integer");
    }
}

// Stand-in for the host platform: comparison operator (common).
package com.garvozo.ignition.common;

public enum ComparisonOperator {
    Equal, NotEqual, LessThan, LessThanOrEqual, GreaterThan, GreaterThanOrEqual;

    /** Whether the comparison result of a value against another (as compareTo gives it) satisfies this operator. */
    public boolean test(int comparison) {
        switch (this) {
            case Equal: return comparison == 0;
            case NotEqual: return comparison != 0;
            case LessThan: return comparison < 0;
            case LessThanOrEqual: return comparison <= 0;
            case GreaterThan: return comparison > 0;
            default: return comparison >= 0;
        }
    }
}

// Stand-in for the host platform: return format (common.sqltags.history).
package com.garvozo.ignition.common.sqltags.history;

public enum ReturnFormat {
    /** One row per timestamp, one column per path. */
    Wide,
    /** One row per value: path, value, quality, timestamp. */
    Tall,
    /** One row per path with the aggregated value. */
    Calculations
}

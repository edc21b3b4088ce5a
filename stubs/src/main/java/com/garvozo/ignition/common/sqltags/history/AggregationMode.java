// Stand-in for the host platform: aggregation mode (common.sqltags.history).
package com.garvozo.ignition.common.sqltags.history;

public enum AggregationMode implements Aggregate {
    Average,
    MinMax,
    LastValue,
    SimpleAverage,
    Sum,
    Minimum,
    Maximum,
    Count,
    Range
}

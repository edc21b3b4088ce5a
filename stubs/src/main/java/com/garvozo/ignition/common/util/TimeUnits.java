// Stand-in for the host platform: the time units and their conversion to milliseconds.
package com.garvozo.ignition.common.util;

public enum TimeUnits {
    MS(1L),
    SEC(1000L),
    MIN(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L),
    WEEK(604_800_000L),
    MONTH(2_592_000_000L),
    YEAR(31_536_000_000L);

    private final long millis;

    TimeUnits(long millis) {
        this.millis = millis;
    }

    /** The amount of the unit in milliseconds (a month counts 30 days, a year 365). */
    public static long toMillis(double amount, TimeUnits unit) {
        return Math.round(amount * unit.millis);
    }
}

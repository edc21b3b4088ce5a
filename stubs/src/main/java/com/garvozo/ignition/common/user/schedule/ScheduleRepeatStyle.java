// Stand-in for the host platform: how a schedule repeats: not at all, or on for a number of days
// (or weeks) and then off for a number of them, counted from a starting date.
package com.garvozo.ignition.common.user.schedule;

public enum ScheduleRepeatStyle {
    Off, Daily, Weekly
}

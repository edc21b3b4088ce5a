// Stand-in for the host platform: alarm state list (common.sqltags.model).
package com.garvozo.ignition.common.sqltags.model;

public class AlarmStateList {
}

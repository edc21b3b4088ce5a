// Stand-in for the host platform: alarm configuration (common.alarming.config).
package com.garvozo.ignition.common.alarming.config;

public class AlarmConfiguration {
}

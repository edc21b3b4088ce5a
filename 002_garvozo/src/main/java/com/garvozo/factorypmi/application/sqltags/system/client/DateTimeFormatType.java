/*
 * Selects which formatter DateTimeFormatTag uses: date only, time only, or both.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

public enum DateTimeFormatType {DateType, TimeType, DateTimeType}

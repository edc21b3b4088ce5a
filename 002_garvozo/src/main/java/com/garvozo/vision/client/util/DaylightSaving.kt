package com.garvozo.vision.client.util

import java.time.Year
import java.time.ZonedDateTime
import java.time.zone.ZoneOffsetTransitionRule
import java.util.TimeZone
import kotlin.math.abs

/**
 * Last millisecond of a day, 23:59:59.999. The clamp keeps shifted offsets inside the same day.
 */
private const val MIDNIGHT_MILLI = 86_399_999L

/**
 * @return  If the passed day is a daylight saving day
 *          use the corresponding [java.time.zone.ZoneOffsetTransitionRule].
 *          Null otherwise.
 */
fun getDstTransitionRule(day: ZonedDateTime): ZoneOffsetTransitionRule? {
    // Zones without daylight time never yield a rule.
    if (TimeZone.getTimeZone(day.zone).observesDaylightTime()) {
        return day.zone.rules.transitionRules.find(day::isCorrespondingTransitionRule)
    }
    return null
}

/**
 * @param scheduledOffset   The scheduled time of the point in milliseconds.
 * @return                  In what manner the [scheduledOffset] should be adjusted
 *                          depending on daylight saving time transitions.
 */
fun getScheduleOffset(scheduledOffset: Long, rule: ZoneOffsetTransitionRule?): Long {
    // The rule is null during all days except the days carrying the daylight saving changes.
    if (rule == null) return scheduledOffset

    // The scheduled time is before the change so no adjustment is necessary.
    val transitionStartMillis = rule.localTime.toSecondOfDay() * 1000L
    if (scheduledOffset < transitionStartMillis) return scheduledOffset

    // Difference in millis, positive when clocks go forward, e.g. +1h gives 3,600,000, and
    // -3,600,000 when they go back.
    val transitionDifference = rule.offsetAfter.totalSeconds * 1000L - rule.offsetBefore.totalSeconds * 1000L

    // This is a DST transition working backwards (here be dragons)
    // No time passes but we are gaining an additional hour
    if (transitionDifference < 0) {
        // we are in this zone exactly
        if (transitionStartMillis == 0L && scheduledOffset == 0L) {
            // Only a backward transition at midnight with a midnight schedule stays at 0. Other
            // backward cases subtract a negative difference, adding time.
            return 0L
        }
    } else {
        val transitionEndMillis = transitionStartMillis + transitionDifference

        // If the scheduled time doesn't exist on the transition.
        // Return the latest time before the transition because this is when the next cycle scheduled offset will be.
        if (transitionStartMillis <= scheduledOffset && transitionEndMillis >= scheduledOffset)
            // Spring forward at 02:00 (7,200,000) gives an end of 10,800,000. A schedule at 02:30
            // (9,000,000) falls in the skipped gap and maps to 7,200,000.
            return transitionStartMillis
    }

    // Otherwise we apply the remaining difference between the old and new offsets
    return (scheduledOffset - transitionDifference)
        .coerceAtLeast(0L)
        .coerceAtMost(MIDNIGHT_MILLI)
}

private fun ZonedDateTime.isCorrespondingTransitionRule(rule: ZoneOffsetTransitionRule) = when {
    // The month check comes first, so the day comparisons below only run within the rule's month.
    rule.month.value != monthValue -> false
    rule.isExactDateDefined -> rule.dayOfMonthIndicator == dayOfMonth
    // Must precede the negative-indicator check, since -1 would also count as counting backwards.
    rule.isLastDayInMonth -> this.isLastInMonth
    rule.isCountingBackwards -> lastDayInMonth + rule.dayOfMonthIndicator == dayOfMonth
    // The first matching weekday on or after the indicated day of month
    else -> rule.dayOfWeek == dayOfWeek && dayOfMonth >= rule.dayOfMonthIndicator &&
            abs(rule.dayOfMonthIndicator - dayOfMonth) < 7
}

private val ZonedDateTime.isLastInMonth: Boolean get() = dayOfMonth == lastDayInMonth

private val ZonedDateTime.lastDayInMonth: Int get() = month.length(Year.isLeap(year.toLong()))

/**
 * A rule without a weekday fixes the exact day of month.
 */
private val ZoneOffsetTransitionRule.isExactDateDefined: Boolean get() = dayOfWeek == null

private val ZoneOffsetTransitionRule.isLastDayInMonth get() = dayOfMonthIndicator == -1

private val ZoneOffsetTransitionRule.isCountingBackwards: Boolean get() = dayOfMonthIndicator < 0

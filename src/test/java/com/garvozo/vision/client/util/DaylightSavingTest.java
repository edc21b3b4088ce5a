/*
 * Tests DaylightSavingKt for New York on its 2024 transition days. getDstTransitionRule is
 * expected to return a rule only for a date on which the zone changes offset. getScheduleOffset
 * then maps a millisecond offset within that day to the offset used for scheduling.
 */
package com.garvozo.vision.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransitionRule;

import org.junit.jupiter.api.Test;

class DaylightSavingTest {
    /**
     * Milliseconds in one hour.
     */
    static final long HOUR = 3600000L;
    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    void onTheSpringForwardDayTimesInTheSkippedHourMoveToItsStartAndLaterOnesBackAnHour() {
        ZoneOffsetTransitionRule rule = DaylightSavingKt.getDstTransitionRule(ZonedDateTime.of(2024, 3, 10, 12, 0, 0, 0, NEW_YORK));
        assertNotNull(rule);
        // An offset of 1h falls before the skipped hour and is unchanged.
        assertEquals(HOUR, DaylightSavingKt.getScheduleOffset(HOUR, rule));
        // An offset of 2.5h falls inside the skipped hour and moves to its start, 2h; 9h comes
        // back to 8h.
        assertEquals(2 * HOUR, DaylightSavingKt.getScheduleOffset(2 * HOUR + HOUR / 2, rule));
        assertEquals(8 * HOUR, DaylightSavingKt.getScheduleOffset(9 * HOUR, rule));
    }

    @Test
    void onTheFallBackDayLaterTimesMoveForwardAnHourAndOtherDaysAreNotTransitions() {
        ZoneOffsetTransitionRule rule = DaylightSavingKt.getDstTransitionRule(ZonedDateTime.of(2024, 11, 3, 12, 0, 0, 0, NEW_YORK));
        assertNotNull(rule);
        // On the fall-back day, 9h moves forward to 10h.
        assertEquals(10 * HOUR, DaylightSavingKt.getScheduleOffset(9 * HOUR, rule));
        // clamped to the last millisecond of the day
        assertEquals(86_399_999L, DaylightSavingKt.getScheduleOffset(23 * HOUR + HOUR / 2, rule));

        assertNull(DaylightSavingKt.getDstTransitionRule(ZonedDateTime.of(2024, 11, 4, 12, 0, 0, 0, NEW_YORK)));
        // Tokyo has no transitions, so even a date that is a New York transition day gives null.
        assertNull(DaylightSavingKt.getDstTransitionRule(ZonedDateTime.of(2024, 3, 10, 12, 0, 0, 0, ZoneId.of("Asia/Tokyo"))));
    }
}

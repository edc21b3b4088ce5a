/*
 * Checks a month calendar view built for May 2024 with three events. It checks that the grid of
 * day boxes lists each day's events, that pressing an event selects both the event and its day,
 * and that highlight mode colors days instead of listing their events. All three tests share the
 * may2024 builder and the dayBox lookup. The at and events helpers come from the week view test,
 * and localization is set up once before any test runs.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.PMIWeekViewTest.at;
import static com.garvozo.factorypmi.application.components.PMIWeekViewTest.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.garvozo.factorypmi.application.components.calendar.monthview.BoxEvent;
import com.garvozo.factorypmi.application.components.calendar.monthview.DayBox;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMIMonthViewTest {

    @BeforeAll
    static void client() {
        ClientFixture.localization();
    }

    /**
     * Matches on month and day together because the grid also holds days of the neighboring
     * months, such as June 1st, which a day number alone would confuse with a May day. The test
     * fails when no box matches.
     */
    static DayBox dayBox(PMIMonthView view, int month, int day) {
        for (DayBox box : view.getDayBoxes()) {
            if (box.getMonth() == month && box.getDay() == day) {
                return box;
            }
        }
        throw new AssertionError("no box for " + day);
    }

    /**
     * setMonth gets 5 for May, while the boxes' getMonth is compared with Calendar constants,
     * which count from zero.
     */
    static PMIMonthView may2024() {
        PMIMonthView view = new PMIMonthView();
        view.setYear(2024);
        view.setMonth(5);
        // The third event ends one hour into day 32, which the grid shows as June 1st, so the
        // Night event crosses midnight into the next month.
        view.setEvents(events(
                new Object[]{at(15, 9, 0), at(15, 10, 0), Color.BLUE, "Meeting"},
                new Object[]{at(15, 13, 0), at(15, 14, 0), Color.RED, "Call"},
                new Object[]{at(31, 23, 0), at(32, 1, 0), Color.GREEN, "Night"}));
        return view;
    }

    @Test
    void eachDayListsItsEvents() {
        PMIMonthView view = may2024();
        // 42 boxes are six weeks of seven days, so the grid takes in days from outside May.
        assertEquals(42, view.getDayBoxes().size());

        DayBox may15 = dayBox(view, Calendar.MAY, 15);
        // Both events of the 15th are listed in the order given: Meeting at index 0, then Call at
        // index 1.
        assertEquals(2, may15.getBoxPnl().getComponentCount());
        assertEquals("Meeting", ((BoxEvent) may15.getBoxPnl().getComponent(0)).getText());
        assertEquals(0, dayBox(view, Calendar.MAY, 16).getBoxPnl().getComponentCount());
        // An event over midnight shows on both days, June 1st being in the grid's last week
        assertEquals(1, dayBox(view, Calendar.MAY, 31).getBoxPnl().getComponentCount());
        assertEquals(1, dayBox(view, Calendar.JUNE, 1).getBoxPnl().getComponentCount());
    }

    @Test
    void pressingAnEventSelectsItAndItsDay() {
        PMIMonthView view = may2024();
        BoxEvent call = (BoxEvent) dayBox(view, Calendar.MAY, 15).getBoxPnl().getComponent(1);
        // The press goes straight to the view's listener method, with the Call box as its source,
        // so no window is needed.
        view.mousePressed(new MouseEvent(call, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));

        // Index 1 is Call's position in the list given to setEvents, and the selected day is the
        // 15th at midnight.
        assertEquals(1, view.getSelectedEvent());
        assertEquals(at(15, 0, 0), view.getSelectedDay());
        assertEquals(view.getSelectedBackground(), dayBox(view, Calendar.MAY, 15).getBackground());
    }

    @Test
    void highlightModeMarksDaysWithEventsInsteadOfListingThem() {
        PMIMonthView view = may2024();
        view.setDisplayMode(PMIMonthView.DISPLAY_HIGHLIGHT);

        DayBox may15 = dayBox(view, Calendar.MAY, 15);
        // In highlight mode the 15th lists none of its two events and takes the highlight
        // background instead; the 16th, which has no events, does not.
        assertEquals(0, may15.getBoxPnl().getComponentCount());
        assertEquals(view.getHighlightBackground(), may15.getBackground());
        assertNotEquals(view.getHighlightBackground(), dayBox(view, Calendar.MAY, 16).getBackground());
    }
}

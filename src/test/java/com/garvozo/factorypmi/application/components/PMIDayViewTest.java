/*
 * Checks that PMIDayView shows only the events of its chosen day, each as an EventBox placed by
 * its time of day. It builds events with the date and dataset helpers from PMIWeekViewTest. Moving
 * to another day swaps the boxes and clears the selected event.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.PMIWeekViewTest.at;
import static com.garvozo.factorypmi.application.components.PMIWeekViewTest.events;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.calendar.dayview.EventBox;

import java.awt.Color;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class PMIDayViewTest {

    @Test
    void theDaysEventsAreShownAtTheirTimeAndOtherDaysAreLeftOut() {
        // The view's year, month and day select which events get boxes.
        PMIDayView view = new PMIDayView();
        view.setYear(2024);
        view.setMonth(5);
        view.setDay(15);
        // The first event falls on day 14 and the second on day 15, from 6:00 to 7:00. Only the
        // second belongs to the view's day.
        view.setEvents(events(
                new Object[]{at(14, 6, 0), at(14, 7, 0), Color.RED, "Yesterday"},
                new Object[]{at(15, 6, 0), at(15, 7, 0), Color.BLUE, "Early"}));
        // 50 px hour column, 25 px header, then 20 px an hour
        view.setSize(300, 505);
        // The 505 px height is a 25 px header plus 24 hours at 20 px. doLayout is what creates and
        // places the event boxes.
        view.doLayout();

        // One box, for the second event, so its id is 1. It starts at x 50 after the hour column
        // and at y 25 + 6 × 20 = 145. It spans the remaining 250 px and is 21 px high for its one
        // hour.
        assertEquals(1, view.getComponentCount());
        EventBox box = (EventBox) view.getComponent(0);
        assertEquals(1, box.getID());
        assertEquals(new Rectangle(50, 25 + 6 * 20, 250, 21), box.getBounds());

        // Selecting event 1 and then moving to day 14 resets the selection to -1. The only box now
        // belongs to event 0.
        view.setSelectedEvent(1);
        assertEquals(1, view.getSelectedEvent());
        view.setDay(14);
        // Another day shows other events and drops the selection
        assertEquals(-1, view.getSelectedEvent());
        assertEquals(0, ((EventBox) view.getComponent(0)).getID());
    }
}

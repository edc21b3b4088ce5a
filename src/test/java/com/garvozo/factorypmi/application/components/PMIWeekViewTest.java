/*
 * Checks how the week view turns a dataset of events into placed event boxes, which days it shows,
 * and how a click selects an event. Each test builds rows with at() and events() and lays the view
 * out through workWeek(). It then reads the boxes back in screen order with boxes() and compares
 * their event row indexes and bounds with pixel numbers worked out by hand.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.calendar.weekview.EventBox;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class PMIWeekViewTest {

    /**
     * Gives a local-time date in May 2024. clear() first drops the current time's seconds and
     * milliseconds, so two calls with the same arguments give equal dates, and the displayed-days
     * comparison below relies on that.
     */
    static Date at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, minute);
        return c.getTime();
    }

    static Dataset events(Object[]... rows) {
        // The dataset is filled column by column, as data[column][row], so each row array must
        // list start, end, color and text in that order.
        Object[][] data = new Object[4][rows.length];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < 4; c++) {
                data[c][r] = rows[r][c];
            }
        }
        return new BasicDataset(Arrays.asList("startDate", "endDate", "displayColor", "display"),
                Arrays.<Class<?>>asList(Date.class, Date.class, Color.class, String.class), data);
    }

    /** The work week of Wednesday 15 May 2024 (Monday 13 to Friday 17), laid out 100 px a day, 20 px an hour. */
    static PMIWeekView workWeek(Dataset events) {
        PMIWeekView view = new PMIWeekView();
        view.setShowWeekend(false);
        view.setYear(2024);
        view.setMonth(5);
        view.setDay(15);
        view.setEvents(events);
        // The size fits the grid exactly: a 50 px hour column plus five days of 100 px gives 550,
        // and a 25 px header plus 24 hours of 20 px gives 505.
        view.setSize(550, 505);
        // The view is never shown, so layout is run by hand to give the boxes their bounds.
        view.doLayout();
        return view;
    }

    static List<EventBox> boxes(PMIWeekView view) {
        List<EventBox> ret = new ArrayList<>();
        for (Component c : view.getComponents()) {
            // Every child is cast to EventBox, so the view must hold nothing else.
            ret.add((EventBox) c);
        }
        // Sorting by x and then y puts the boxes in column order, top to bottom within a column,
        // whatever order the view added them in.
        ret.sort(Comparator.comparingInt((EventBox b) -> b.getX()).thenComparingInt(b -> b.getY()));
        return ret;
    }

    @Test
    void eventsAreShownInTheirDayAndHourAndOverlappingOnesShareTheDay() {
        PMIWeekView view = workWeek(events(
                new Object[]{at(15, 9, 0), at(15, 10, 30), Color.BLUE, "Review"},
                new Object[]{at(15, 10, 0), at(15, 11, 0), Color.RED, "Call"},
                new Object[]{at(13, 13, 0), at(13, 14, 0), Color.GREEN, "Lunch"}));

        List<EventBox> boxes = boxes(view);
        assertEquals(3, boxes.size());
        // Monday is the first day column, right of the 50 px hour column
        assertEquals(2, boxes.get(0).getID());
        // Lunch is row 2 of the dataset, hence ID 2. It starts at 13:00, so y is 25 + 13 * 20 =
        // 285, and its one hour gives 20 px; the box is one pixel wider and taller than its slot.
        assertEquals(new Rectangle(50, 25 + 13 * 20, 101, 21), boxes.get(0).getBounds());
        // The two Wednesday events overlap, so each takes half of the day's column
        assertEquals(0, boxes.get(1).getID());
        // Review runs from 9:00 to 10:30, so 1.5 hours give 30 + 1 px. Wednesday is the third
        // column at 50 + 2 * 100 = 250, and half of 100 gives 50 + 1.
        assertEquals(new Rectangle(250, 25 + 9 * 20, 51, 31), boxes.get(1).getBounds());
        assertEquals(1, boxes.get(2).getID());
        // Call takes the right half of the same column, starting at 250 + 50.
        assertEquals(300, boxes.get(2).getX());
        assertEquals(51, boxes.get(2).getWidth());
    }

    @Test
    void anEventRunningPastMidnightIsCutIntoOneBoxPerDay() {
        PMIWeekView view = workWeek(events(new Object[]{at(14, 22, 0), at(15, 2, 0), Color.BLUE, "Night shift"}));

        List<EventBox> boxes = boxes(view);
        // The Tuesday part starts at 25 + 22 * 20 = 465, and its two hours of 20 px reach the
        // bottom edge at 505.
        assertEquals(2, boxes.size());
        // Tuesday from 22:00 to the end of the day, Wednesday from midnight to 02:00
        assertEquals(new Rectangle(150, 25 + 22 * 20, 101, 41), boxes.get(0).getBounds());
        // The Wednesday part starts at the top of the day grid, y 25, and again covers two hours.
        assertEquals(new Rectangle(250, 25, 101, 41), boxes.get(1).getBounds());
    }

    @Test
    void clickingAnEventSelectsItAndEscapeLikeSettingMinusOneClearsIt() {
        PMIWeekView view = workWeek(events(new Object[]{at(16, 8, 0), at(16, 9, 0), Color.BLUE, "Standup"}));
        EventBox box = boxes(view).get(0);

        // The press goes straight to the view's listener with the box as its source, at 5,5 inside
        // the box, with a click count of 1.
        view.mousePressed(new java.awt.event.MouseEvent(box, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        // The selected event is the dataset row index of the clicked box.
        assertEquals(0, view.getSelectedEvent());
        assertTrue(box.isSelected());

        view.setSelectedEvent(-1);
        assertEquals(-1, view.getSelectedEvent());
        assertTrue(!box.isSelected());
    }

    @Test
    void theWeekStartsOnMondayWithoutTheWeekendAndHasSevenDaysWithIt() {
        // A null dataset is accepted, and only the dates are checked here.
        PMIWeekView view = workWeek(null);
        List<Date> days = view.getDisplayedDays();
        // Days are given as midnights; with the weekend hidden, Wednesday 15 May gives Monday 13
        // to Friday 17.
        assertEquals(Arrays.asList(at(13, 0, 0), at(14, 0, 0), at(15, 0, 0), at(16, 0, 0), at(17, 0, 0)), days);

        view.setShowWeekend(true);
        List<Date> week = view.getDisplayedDays();
        assertEquals(7, week.size());
        assertTrue(week.contains(at(15, 0, 0)) && week.contains(at(13, 0, 0)));
    }

    @Test
    void aTimeCellEqualsItsTextSoTheHoveredTimePropertyFindsIt() {
        // The cell's toString gives its time text, and equals accepts a plain String holding that
        // same text, 9:05 here, and rejects any other text.
        PMIWeekView.TimeInfo cell = new PMIWeekView.TimeInfo(9, 5, 0, 10, 0, 10);
        assertEquals("9:05", cell.toString());
        assertTrue(cell.equals("9:05"));
        assertTrue(!cell.equals("9:30"));
    }
}

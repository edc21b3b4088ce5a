/*
 * Tests EquipmentScheduleView. Events are placed in the row of their item across the pixels of
 * their time span and are cut at the timeline edges. Events without an item row, dates or the
 * needed columns are not placed. Dragging an event reports a drop with its old and new item and
 * times, and dragging over empty background paints a rectangle. Every test starts from schedule(),
 * an eight-hour timeline with two items and two events. Expected positions come from the view's
 * own xForDate, not fixed pixels.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.event.ScheduleDropEvent;
import com.garvozo.ignition.common.BasicDataset;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class EquipmentScheduleViewTest {
    /**
     * One hour in milliseconds, the unit every test date is offset by.
     */
    static final long HOUR = 3600000L;
    static final Date START = new Date(1715760000000L); // 15 May 2024 08:00 UTC

    /**
     * Builds the shared view: item 1 "Press" in row 0 and item 2 "Lathe" in row 1. Event A is on
     * item 2 from +2 h to +4 h. Event B is on item 3, which no row lists.
     */
    static EquipmentScheduleView schedule() {
        EquipmentScheduleView view = new EquipmentScheduleView();
        view.setStartDate(START);
        view.setEndDate(new Date(START.getTime() + 8 * HOUR));
        // BasicDataset takes its values column by column, so {1, 2} is the ItemId column and
        // {"Press", "Lathe"} the Label column, not two rows.
        view.setItems(new BasicDataset(Arrays.asList("ItemId", "Label"), Arrays.<Class<?>>asList(Integer.class, String.class),
                new Object[][]{{1, 2}, {"Press", "Lathe"}}));
        view.setScheduledEvents(new BasicDataset(Arrays.asList("EventId", "ItemId", "StartDate", "EndDate", "Label"),
                Arrays.<Class<?>>asList(String.class, Integer.class, Date.class, Date.class, String.class),
                new Object[][]{{"A", "B"}, {2, 3}, {new Date(START.getTime() + 2 * HOUR), START},
                        {new Date(START.getTime() + 4 * HOUR), new Date(START.getTime() + HOUR)}, {"Order 7", "Unknown"}}));
        // The view needs a size before layoutEvents or xForDate can map times to pixels.
        view.setSize(900, 200);
        return view;
    }

    /**
     * Returns the bounds of the laid-out event with that id. This is null when the event is listed
     * but not placed. It throws only when no event has the id at all.
     */
    static Rectangle boundsOf(EquipmentScheduleView view, String id) {
        for (EquipmentScheduleView.ScheduledEvent e : view.layoutEvents()) {
            if (id.equals(e.eventId)) {
                return e.bounds;
            }
        }
        throw new AssertionError(id);
    }

    @Test
    void eventsArePlacedInTheirItemsRowOverTheirTimeSpan() {
        EquipmentScheduleView view = schedule();
        Rectangle a = boundsOf(view, "A");
        int x2 = view.xForDate(new Date(START.getTime() + 2 * HOUR));
        int x4 = view.xForDate(new Date(START.getTime() + 4 * HOUR));
        assertEquals(x2, a.x);
        assertEquals(x4 - x2, a.width);
        // a quarter of the timeline in from its left edge
        assertEquals(view.xForDate(START) + (view.xForDate(new Date(START.getTime() + 8 * HOUR)) - view.xForDate(START)) / 4, a.x, 1);
        // Item 2 is the second item, so its row index is 1.
        assertEquals(1, view.rowAt(a.y));
        // An event fills its row except for one margin above and one below.
        assertEquals(view.getLineHeight() - 2 * view.getScheduledEventMargin(), a.height);
        // an event of an item that is not listed is not placed
        assertNull(boundsOf(view, "B"));
    }

    @Test
    void draggingAnEventToAnotherRowAndTimeReportsTheDrop() {
        EquipmentScheduleView view = schedule();
        List<ScheduleDropEvent> drops = new ArrayList<>();
        view.addScheduleDropListener(drops::add);
        Rectangle a = boundsOf(view, "A");
        // The press lands in the middle of A, so it hits the event rather than the background.
        int x = a.x + a.width / 2;
        int y = a.y + a.height / 2;
        // dx is the pixel width of one hour, from +2 h to +3 h. dy is one row height upward, from
        // item 2's row to item 1's.
        int dx = view.xForDate(new Date(START.getTime() + 3 * HOUR)) - view.xForDate(new Date(START.getTime() + 2 * HOUR));
        int dy = -view.getLineHeight();

        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x + dx, y + dy, 0, false, MouseEvent.BUTTON1));
        // The release carries no button-down modifier, since the button is no longer held.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, x + dx, y + dy, 1, false, MouseEvent.BUTTON1));

        assertEquals("A", view.getSelectedEvent());
        assertEquals(1, drops.size());
        ScheduleDropEvent drop = drops.get(0);
        assertEquals("A", drop.getEventId());
        assertEquals(2, drop.getOldItemId());
        assertEquals(1, drop.getNewItemId());
        assertEquals(START.getTime() + 2 * HOUR, drop.getOldStartDate().getTime());
        // moved by one hour, to within the time of one pixel
        long pixel = 8 * HOUR / (view.xForDate(new Date(START.getTime() + 8 * HOUR)) - view.xForDate(START));
        assertTrue(Math.abs(drop.getNewStartDate().getTime() - (START.getTime() + 3 * HOUR)) <= pixel);
        // A drop moves the event without changing its length: it still lasts two hours.
        assertEquals(2 * HOUR, drop.getNewEndDate().getTime() - drop.getNewStartDate().getTime());
    }

    @Test
    void eventsAreCutAtTheTimelineEdgesAndThoseOutsideItOrWithoutDatesAreNotPlaced() {
        EquipmentScheduleView view = schedule();
        // Item ids here are Long while the items' ids are Integer. early runs from -2 h to +1 h,
        // late from +7 h to +10 h, before lies wholly before the start, and undated has no start
        // date.
        view.setScheduledEvents(new BasicDataset(Arrays.asList("EventId", "ItemId", "StartDate", "EndDate"),
                Arrays.<Class<?>>asList(String.class, Long.class, Date.class, Date.class),
                new Object[][]{{"early", "late", "before", "undated"}, {1L, 1L, 2L, 2L},
                        {new Date(START.getTime() - 2 * HOUR), new Date(START.getTime() + 7 * HOUR),
                                new Date(START.getTime() - 3 * HOUR), null},
                        {new Date(START.getTime() + HOUR), new Date(START.getTime() + 10 * HOUR),
                                new Date(START.getTime() - HOUR), new Date(START.getTime() + HOUR)}}));
        int left = view.xForDate(START);
        int right = view.xForDate(new Date(START.getTime() + 8 * HOUR));
        Rectangle early = boundsOf(view, "early");
        // early begins before the timeline, so it is cut to the left edge and only its one
        // in-range hour is wide.
        assertEquals(left, early.x);
        assertEquals(view.xForDate(new Date(START.getTime() + HOUR)) - left, early.width);
        // a Long item id finds the Integer one of the items
        assertEquals(0, view.rowAt(early.y));
        Rectangle late = boundsOf(view, "late");
        // late runs past the end, so its right side is cut to the timeline's right edge.
        assertEquals(right, late.x + late.width);
        assertNull(boundsOf(view, "before"));
        assertNull(boundsOf(view, "undated"));
    }

    @Test
    void aDatasetWithoutTheEventColumnsPlacesNothingAndPressingItSelectsNothing() {
        EquipmentScheduleView view = schedule();
        view.setScheduledEvents(new BasicDataset(Arrays.asList("Name"), Arrays.<Class<?>>asList(String.class),
                new Object[][]{{"x"}}));
        List<EquipmentScheduleView.ScheduledEvent> events = view.layoutEvents();
        // Without the EventId, ItemId and date columns, each row still yields an event, but it has
        // no bounds.
        assertEquals(1, events.size());
        assertNull(events.get(0).bounds);
        // With no dataset at all there are no events.
        view.setScheduledEvents(null);
        assertTrue(view.layoutEvents().isEmpty());
        // The middle of the first row, just below the header.
        int y = view.getHeaderHeight() + view.getLineHeight() / 2;
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                view.xForDate(new Date(START.getTime() + 3 * HOUR)), y, 1, false, MouseEvent.BUTTON1));
        assertNull(view.getSelectedEvent());
    }

    /**
     * Paints the whole view into an RGB image of its size and reads one pixel, so the test sees
     * what a paint produces.
     */
    private static int pixel(EquipmentScheduleView view, int x, int y) {
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        view.paint(image.getGraphics());
        return image.getRGB(x, y);
    }

    @Test
    void draggingOverTheBackgroundPaintsTheDragRectangle() {
        EquipmentScheduleView view = schedule();
        int y = view.getHeaderHeight() + view.getLineHeight() / 2; // the first row, where no event is
        int x1 = view.xForDate(new Date(START.getTime() + HOUR)), x2 = view.xForDate(new Date(START.getTime() + 3 * HOUR));
        // The colour before any press, to compare against.
        int before = pixel(view, (x1 + x2) / 2, y);
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x1, y, 1, false, MouseEvent.BUTTON1));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x2, y, 0, false, MouseEvent.BUTTON1));
        // Read after the drag but before any release, while the drag rectangle is still showing.
        int during = pixel(view, (x1 + x2) / 2, y);
        // the translucent blue over the row: less red, no less blue
        assertTrue((during >> 16 & 0xff) < (before >> 16 & 0xff) && (during & 0xff) >= (before & 0xff),
                Integer.toHexString(before) + " -> " + Integer.toHexString(during));
    }
}

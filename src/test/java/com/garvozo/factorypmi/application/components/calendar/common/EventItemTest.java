/*
 * Tests how EventItem picks a day's events from a dataset of start, end, color and display text,
 * and tests ColorUtils' conversion between RGB and HSL. The day's events are checked both as
 * EventItem objects and as the dataset getEvents returns, and in both each event keeps its source
 * row index as its id.
 */
package com.garvozo.factorypmi.application.components.calendar.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventItemTest {

    /**
     * Builds a local-time date on a day and hour of one fixed month.
     */
    static Date at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes minutes, seconds and milliseconds, so two calls with the same arguments
        // give equal dates for the assertions.
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, 0);
        return c.getTime();
    }

    @Test
    void aDaysEventsAreThoseOverlappingItKeepingTheirRowAsId() {
        // The array is given column by column, so each inner array is one of the four columns over
        // five rows. Row 0 runs from 22:00 on the 14th to 02:00 on the 15th, row 1 from 09:00 to
        // 10:00, row 2 has no start, row 3 spans midnight to midnight, and row 4 starts at
        // midnight on the 16th.
        Dataset events = new BasicDataset(Arrays.asList("startDate", "endDate", "displayColor", "display"),
                Arrays.<Class<?>>asList(Date.class, Date.class, Color.class, String.class),
                new Object[][]{
                        {at(14, 22), at(15, 9), null, at(15, 0), at(16, 0)},
                        {at(15, 2), at(15, 10), at(15, 12), at(16, 0), at(16, 1)},
                        {Color.RED, Color.BLUE, Color.GREEN, Color.BLACK, Color.WHITE},
                        {"night", "morning", "no start", "whole day", "next day"}});

        // Any time within the 15th selects that day. Row 0 is kept because it ends at 02:00 on
        // that day, even though it started the evening before.
        List<EventItem> items = EventItem.getEventItems(Calendar.getInstance(), events, at(15, 12));
        // a row without a start is left out, one lasting the whole day is on it, and one
        // starting as the day ends is not
        assertEquals(Arrays.asList(0, 1, 3), items.stream().map(EventItem::getID).toList());
        assertEquals("morning", items.get(1).getDisplay());
        assertEquals(Color.BLUE, items.get(1).getColor());

        // In the returned dataset, column 0 holds the source row id, column 1 the start, column 3
        // the color and column 4 the text. Row 1 here is source row 1.
        Dataset dayEvents = EventItem.getEvents(Calendar.getInstance(), events, at(15, 0));
        assertEquals(3, dayEvents.getRowCount());
        assertEquals(1, dayEvents.getValueAt(1, 0));
        assertEquals(at(15, 9), dayEvents.getValueAt(1, 1));
        assertEquals(Color.BLUE, dayEvents.getValueAt(1, 3));
        assertEquals("morning", dayEvents.getValueAt(1, 4));
    }

    @Test
    void colorsSurviveAnHslRoundTripAndLightnessIsClampedOnTheWayBack() {
        // Gray has zero saturation, and the last color carries alpha 90. RGB channels may differ
        // by 1 from rounding through HSL, but alpha must come back exactly.
        for (Color c : new Color[]{new Color(143, 245, 130), new Color(222, 64, 64), Color.GRAY, new Color(10, 20, 200, 90)}) {
            HSL hsl = ColorUtils.rgbToHsl(c);
            Color back = ColorUtils.hslToRgb(hsl);
            assertEquals(c.getRed(), back.getRed(), 1);
            assertEquals(c.getGreen(), back.getGreen(), 1);
            assertEquals(c.getBlue(), back.getBlue(), 1);
            assertEquals(c.getAlpha(), back.getAlpha());
        }
        HSL dark = ColorUtils.rgbToHsl(new Color(40, 40, 40));
        // The test expects lowering this dark gray's lightness by 25 to clamp to black on the way
        // back rather than wrap around.
        dark.setLightness(dark.getLightness() - 25);
        assertEquals(Color.BLACK, ColorUtils.hslToRgb(dark));
    }
}

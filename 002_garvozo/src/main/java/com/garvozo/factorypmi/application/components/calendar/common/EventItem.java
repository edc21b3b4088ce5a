package com.garvozo.factorypmi.application.components.calendar.common;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One calendar event: an id, a start and end date, a display text and a color.
 * <p>
 * The calendar components take their events as a dataset whose columns are, by position, the start
 * date, the end date, the display color (a Color or a color string such as "blue" or "#FF0000") and
 * the display text. An event's id is its row index in that dataset.
 */
public class EventItem {
    /**
     * Columns of the dataset returned by {@link #getEvents}: id, start, end, color, display.
     */
    public static final List<String> EVENT_COLUMNS = Arrays.asList("id", "startDate", "endDate", "displayColor", "display");
    /**
     * Must stay in the same order as EVENT_COLUMNS and the rows of data filled in getEvents.
     */
    private static final List<Class<?>> EVENT_TYPES = Arrays.<Class<?>>asList(Integer.class, Date.class, Date.class, Color.class, String.class);

    private int id;
    private Date startDate;
    private Date endDate;
    private String display;
    private Color color;

    public EventItem(int id, Date startDate, Date endDate, String display, Color color) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.display = display;
        this.color = color;
    }

    public int getID() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getDisplay() {
        return display;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Whether this event overlaps the half-open range [from, to).
     */
    public boolean overlaps(Date from, Date to) {
        // The comparisons are strict, so an event that ends exactly at midnight is not counted on
        // the following day.
        return startDate.before(to) && endDate.after(from);
    }

    /**
     * The events of the dataset that overlap the day containing {@code day}, in dataset order. Rows
     * without a start or end date are skipped.
     *
     * @param cal    calendar (with the view's locale and time zone) used to find the day's bounds;
     *               its time is changed
     * @param events the events dataset (start, end, color, display by position); may be null
     * @param day    any time within the day
     */
    public static List<EventItem> getEventItems(Calendar cal, Dataset events, Date day) {
        List<EventItem> items = new ArrayList<EventItem>();
        // Datasets with fewer than four columns yield no events instead of failing in getValueAt.
        if (events == null || events.getColumnCount() < 4) {
            return items;
        }
        // The day is truncated to midnight in the calendar's time zone. Adding one day gives the
        // next midnight, so on a daylight saving change the range is 23 or 25 hours.
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date dayStart = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date dayEnd = cal.getTime();

        for (int row = 0; row < events.getRowCount(); row++) {
            Object start = events.getValueAt(row, 0);
            Object end = events.getValueAt(row, 1);
            if (!(start instanceof Date) || !(end instanceof Date)) {
                continue;
            }
            Object display = events.getValueAt(row, 3);
            // The id is the row in the source dataset, not the position in the filtered list. A
            // null display becomes an empty string.
            EventItem item = new EventItem(row, (Date) start, (Date) end, display == null ? "" : display.toString(),
                    toColor(events.getValueAt(row, 2)));
            if (item.overlaps(dayStart, dayEnd)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The events that overlap the given day as a dataset with the columns id, start, end, color and
     * display (see {@link #getEventItems}).
     */
    public static Dataset getEvents(Calendar cal, Dataset events, Date day) {
        List<EventItem> items = getEventItems(cal, events, day);
        // Indexed [column][row]: the first index follows EVENT_COLUMNS and the second follows
        // items.
        Object[][] data = new Object[EVENT_COLUMNS.size()][items.size()];
        for (int i = 0; i < items.size(); i++) {
            EventItem item = items.get(i);
            data[0][i] = item.getID();
            data[1][i] = item.getStartDate();
            data[2][i] = item.getEndDate();
            data[3][i] = item.getColor();
            data[4][i] = item.getDisplay();
        }
        return new BasicDataset(EVENT_COLUMNS, EVENT_TYPES, data);
    }

    /**
     * Strings are converted with TypeUtilities. Null values, and strings it returns null for,
     * become gray.
     */
    static Color toColor(Object value) {
        if (value instanceof Color) {
            return (Color) value;
        }
        Color color = value == null ? null : TypeUtilities.toColor(value.toString());
        return color == null ? Color.GRAY : color;
    }

    @Override
    public String toString() {
        return id + ": " + display + " (" + startDate + " - " + endDate + ")";
    }
}

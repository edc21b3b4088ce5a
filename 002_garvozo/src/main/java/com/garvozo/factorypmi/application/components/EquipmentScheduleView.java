/*
 * Draws a time-scaled schedule from four datasets and turns mouse gestures into callbacks.
 * Painting and hit testing share one geometry: the header height and the label column width fix
 * where the timeline starts, xForDate and dateForX convert between dates and pixels, and
 * layoutEvents rebuilds the event rectangles from the scheduledEvents dataset on every paint,
 * hover and press, so no cached layout goes stale when a dataset, font or date range changes. A
 * press stores a DragState, each drag updates its preview rectangle, which paintComponent draws in
 * place of the event, and the release turns the pixel shift back into a time shift for the
 * callbacks.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.event.ScheduleDropEvent;
import com.garvozo.factorypmi.application.components.event.ScheduleDropListener;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * A schedule chart of equipment items: one row per item of the items dataset, with time running
 * left to right from the start date to the end date under a header timeline. Each row shows the
 * item's scheduled events (with an optional progress bar), its downtime, and the breaks that apply
 * to all items. Scheduled events can be dragged to another time or item and resized at their edges;
 * the component only reports such changes (scheduleDrop event and the onEventDropped and
 * onEventResized extension functions) and leaves changing the data to the user.
 * <p>
 * Dataset columns, found by name (case does not matter):
 * <ul>
 * <li>items: ItemId, Label, and optionally StatusColor</li>
 * <li>scheduledEvents: EventId, ItemId, StartDate, EndDate, and optionally Background, Foreground,
 * Label and PctDone (0-100)</li>
 * <li>downtimeEvents: ItemId, StartDate, EndDate, and optionally Color</li>
 * <li>breakEvents: StartDate, EndDate</li>
 * </ul>
 */
public class EquipmentScheduleView extends AbstractVisionPanel implements ExtensibleComponent, DesignerInitializable,
        LocaleListener {
    private static final LoggerEx log = VisionModule.getLogger("EquipmentScheduleView");
    /**
     * Width in pixels, inside an event's left or right edge, of the zone where a press resizes
     * instead of moving; the zones exist only on events wider than three margins (12 px).
     */
    private static final int RESIZE_MARGIN = 4;
    /**
     * Space on each side of the item label text; with STATUS_WIDTH it adds 22 px to the widest
     * label in getLabelWidth.
     */
    private static final int LABEL_PADDING = 8;
    private static final int STATUS_WIDTH = 6;
    /**
     * Height of an event's progress bar; when a PctDone value exists, the label is centered in the
     * event height minus this and 2 more pixels.
     */
    private static final int PROGRESS_HEIGHT = 4;
    private static final Color DEFAULT_EVENT_BACKGROUND = new Color(130, 170, 230);
    /**
     * Alpha 160 of 255 keeps break shading and row lines under a downtime span faintly visible.
     */
    private static final Color DEFAULT_DOWNTIME = new Color(230, 90, 90, 160);
    /**
     * Alpha 60 keeps the grid and row lines visible through the break shading that spans all rows.
     */
    private static final Color BREAK_COLOR = new Color(128, 128, 128, 60);

    private Dataset items;
    private Dataset scheduledEvents;
    private Dataset downtimeEvents;
    private Dataset breakEvents;
    /**
     * The start and end of the displayed range; the setters ignore null, so painting and the date
     * conversions can read both without a null check.
     */
    private Date startDate;
    private Date endDate;
    private boolean dragEnabled = true;
    private boolean resizeEnabled = true;
    /**
     * The eventId whose event is drawn with selectedEventBorder; matched against each event's id
     * as a string.
     */
    private String selectedEvent = null;

    private Border eventBorder = BorderFactory.createLineBorder(new Color(60, 60, 60));
    private Border selectedEventBorder = BorderFactory.createLineBorder(new Color(255, 160, 0), 2);
    /**
     * Row height in pixels; the setter ignores values of zero or less, which keeps the division in
     * rowAt defined.
     */
    private int lineHeight = 30;
    /**
     * Gap above and below an event inside its row; when twice the margin reaches lineHeight,
     * layoutEvents clamps the event height to 1 px.
     */
    private int scheduledEventMargin = 4;
    private Color scheduleBackground = Color.WHITE;
    private Color nowColor = Color.RED;
    private Color lineColor = new Color(200, 200, 200);
    private Font headerFont = new Font("Dialog", Font.PLAIN, 10);
    private Color headerTextColor = Color.BLACK;
    private Color headerBackground = new Color(238, 238, 238);
    private Color progressBackground = Color.WHITE;
    private Color progressFill = new Color(0, 160, 0);
    private Color progressBorder = Color.DARK_GRAY;
    private Font itemFont = new Font("Dialog", Font.BOLD, 11);
    private Font eventFont = new Font("Dialog", Font.PLAIN, 10);

    private Map<String, ExtensionFunction> extensionFunctions = null;

    /** The current drag, or null */
    private DragState drag;

    /**
     * The default range starts at the current hour, truncated, and runs eight hours, e.g. created
     * at 10:37:12 it shows 10:00 to 18:00.
     */
    public EquipmentScheduleView() {
        setPreferredSize(new Dimension(600, 250));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startDate = cal.getTime();
        cal.add(Calendar.HOUR_OF_DAY, 8);
        endDate = cal.getTime();
        // One handler serves both listener kinds because a drag needs the state its press
        // recorded.
        MouseHandler handler = new MouseHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }

    // ---------------------------------------------------------------- model

    /**
     * A scheduled event as read from the scheduledEvents dataset, with its bounds in the last
     * layout (null when it lies outside the displayed range or on no displayed item).
     */
    static class ScheduledEvent {
        /**
         * String form of the EventId cell, or null; compared with selectedEvent and with the
         * dragged event's id.
         */
        String eventId;
        Object itemId;
        Date start;
        Date end;
        Color background;
        Color foreground;
        String label;
        Double pctDone;
        /**
         * Recomputed by every layoutEvents call, so it reflects the current size, range and
         * datasets.
         */
        Rectangle bounds;
    }

    /**
     * Finds a column by name ignoring case; -1 for a missing column or a null dataset, which
     * value() then reads as null, so optional columns need no special handling.
     */
    private static int column(Dataset ds, String name) {
        if (ds == null) {
            return -1;
        }
        List<String> names = ds.getColumnNames();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static Object value(Dataset ds, int row, int col) {
        return col < 0 ? null : ds.getValueAt(row, col);
    }

    /**
     * A Date passes through unchanged; any other non-null value goes to TypeUtilities.toDate, and
     * null stays null so callers can skip the row.
     */
    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        return value == null ? null : TypeUtilities.toDate(value);
    }

    /**
     * A Color passes through; other values are converted from their string form, and the default
     * is used when the value is null or the conversion yields null.
     */
    private static Color color(Object value, Color def) {
        if (value instanceof Color) {
            return (Color) value;
        }
        Color c = value == null ? null : TypeUtilities.toColor(value.toString());
        return c == null ? def : c;
    }

    private int itemCount() {
        return items == null ? 0 : items.getRowCount();
    }

    private Object itemIdAt(int row) {
        return value(items, row, column(items, "ItemId"));
    }

    /**
     * The row of the item with the given id, or -1. Ids match by value, so an Integer id in one
     * dataset matches a Long one in another.
     */
    int rowOfItem(Object itemId) {
        for (int row = 0; row < itemCount(); row++) {
            // Besides TypeUtilities.equals, equal string forms also match, so a String "3" finds
            // the item with Integer id 3; with duplicate ids the first row wins.
            if (TypeUtilities.equals(itemIdAt(row), itemId) || String.valueOf(itemIdAt(row)).equals(String.valueOf(itemId))) {
                return row;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- geometry

    private Insets area() {
        return getInsets();
    }

    int getHeaderHeight() {
        // Two text lines, the range's start date on top and the tick labels below, plus 6 px for
        // the tick marks; e.g. a font height of 13 gives 32 px.
        return getFontMetrics(headerFont).getHeight() * 2 + 6;
    }

    /**
     * Scans every item on each call, using the id when a label cell is null; with no items the
     * result is the bare 22 px of padding and stripe.
     */
    int getLabelWidth() {
        FontMetrics fm = getFontMetrics(itemFont);
        int w = 0;
        int labelCol = column(items, "Label");
        for (int row = 0; row < itemCount(); row++) {
            Object label = value(items, row, labelCol);
            w = Math.max(w, fm.stringWidth(label == null ? String.valueOf(itemIdAt(row)) : String.valueOf(label)));
        }
        return w + 2 * LABEL_PADDING + STATUS_WIDTH;
    }

    private int scheduleLeft() {
        return area().left + getLabelWidth();
    }

    private int scheduleRight() {
        return getWidth() - area().right;
    }

    /**
     * Rows stack under the header, so rowTop(itemCount()) is the bottom of the last row, used as
     * the end of grid and now lines.
     */
    private int rowTop(int row) {
        return area().top + getHeaderHeight() + row * lineHeight;
    }

    /**
     * The x position of a date on the timeline.
     */
    int xForDate(Date d) {
        // Linear mapping with the span kept at least 1 ms, so an end at or before the start cannot
        // divide by zero; e.g. range 08:00-16:00 on a timeline from x=100 to x=900 puts 12:00 at
        // frac 0.5, x=500. Dates outside the range map outside the timeline, so callers clamp.
        long span = Math.max(1L, endDate.getTime() - startDate.getTime());
        double frac = (d.getTime() - startDate.getTime()) / (double) span;
        return scheduleLeft() + (int) Math.round(frac * (scheduleRight() - scheduleLeft()));
    }

    /**
     * The date at an x position on the timeline.
     */
    Date dateForX(int x) {
        // Inverse of xForDate with the width kept at least 1; in the example above x=300 gives
        // frac 0.25, 10:00. Both directions round, so a round trip can differ by a few
        // milliseconds.
        int width = Math.max(1, scheduleRight() - scheduleLeft());
        double frac = (x - scheduleLeft()) / (double) width;
        return new Date(startDate.getTime() + Math.round(frac * (endDate.getTime() - startDate.getTime())));
    }

    /**
     * The item row at a y position, or -1 above or below the rows.
     */
    int rowAt(int y) {
        int top = rowTop(0);
        if (y < top || lineHeight <= 0) {
            return -1;
        }
        // Integer division picks the row; a position below the last row gives -1 rather than a row
        // past the dataset.
        int row = (y - top) / lineHeight;
        return row < itemCount() ? row : -1;
    }

    /**
     * Reads the scheduled events and places them: each in its item's row, between the row's
     * margins, from its start to its end on the timeline.
     */
    List<ScheduledEvent> layoutEvents() {
        // Every dataset row yields one entry, in dataset order; rows with an unknown item, a
        // missing date or no overlap with the range stay in the list with null bounds.
        List<ScheduledEvent> list = new ArrayList<ScheduledEvent>();
        Dataset ds = scheduledEvents;
        if (ds == null) {
            return list;
        }
        int cId = column(ds, "EventId"), cItem = column(ds, "ItemId"), cStart = column(ds, "StartDate"),
                cEnd = column(ds, "EndDate"), cBg = column(ds, "Background"), cFg = column(ds, "Foreground"),
                cLabel = column(ds, "Label"), cPct = column(ds, "PctDone");
        for (int i = 0; i < ds.getRowCount(); i++) {
            ScheduledEvent ev = new ScheduledEvent();
            Object id = value(ds, i, cId);
            ev.eventId = id == null ? null : id.toString();
            ev.itemId = value(ds, i, cItem);
            ev.start = date(value(ds, i, cStart));
            ev.end = date(value(ds, i, cEnd));
            ev.background = color(value(ds, i, cBg), DEFAULT_EVENT_BACKGROUND);
            ev.foreground = color(value(ds, i, cFg), Color.BLACK);
            Object label = value(ds, i, cLabel);
            ev.label = label == null ? "" : label.toString();
            Object pct = value(ds, i, cPct);
            ev.pctDone = pct instanceof Number ? Double.valueOf(((Number) pct).doubleValue()) : null;
            int row = rowOfItem(ev.itemId);
            // Overlap test with strict comparisons, so an event that ends exactly at startDate or
            // starts exactly at endDate gets no bounds.
            if (row >= 0 && ev.start != null && ev.end != null && ev.start.before(endDate) && ev.end.after(startDate)) {
                // Events crossing either edge of the range are cut at the timeline edge; the width
                // is kept at least 1 px so a zero-length event is still drawn and can be hit.
                int x1 = Math.max(xForDate(ev.start), scheduleLeft());
                int x2 = Math.min(xForDate(ev.end), scheduleRight());
                int y = rowTop(row) + scheduledEventMargin;
                ev.bounds = new Rectangle(x1, y, Math.max(1, x2 - x1), Math.max(1, lineHeight - 2 * scheduledEventMargin));
            }
            list.add(ev);
        }
        return list;
    }

    /**
     * The topmost displayed event at a point (later rows paint over earlier ones), or null.
     */
    ScheduledEvent eventAt(int x, int y) {
        List<ScheduledEvent> events = layoutEvents();
        // Scanned from the last row back because paintComponent draws events in dataset order, so
        // the last overlapping one is on top.
        for (int i = events.size() - 1; i >= 0; i--) {
            ScheduledEvent ev = events.get(i);
            if (ev.bounds != null && ev.bounds.contains(x, y)) {
                return ev;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- painting

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Works on a copy so the hints, font, clip and stroke set below do not leak into the
        // caller's Graphics; disposed in finally even if painting throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Insets in = area();
            int left = in.left, right = scheduleRight(), sl = scheduleLeft();
            int headerHeight = getHeaderHeight();
            int top = in.top;
            int bottom = getHeight() - in.bottom;

            g.setColor(scheduleBackground);
            // Fills the whole inset area, label column included, before anything else is drawn.
            g.fillRect(left, top, right - left, bottom - top);
            paintHeader(g, sl, right, top, headerHeight);
            paintItems(g, left, sl, right);
            paintTimeSpans(g, sl, right);
            // Drawing order is header, items, breaks and downtime, events, drag preview, then the
            // now line, so each layer covers the ones before it.
            for (ScheduledEvent ev : layoutEvents()) {
                // The event being dragged is left out here so that, once moved, it appears only at
                // its preview position.
                if (ev.bounds != null && (drag == null || drag.event == null || !drag.event.eventId.equals(ev.eventId))) {
                    paintEvent(g, ev, ev.bounds);
                }
            }
            if (drag != null && drag.event != null && drag.current != null) {
                paintEvent(g, drag.event, drag.current);
            } else if (drag != null && drag.event == null && drag.current != null) {
                // A drag on an empty part of a row shows a translucent blue band across that row
                // instead of an event.
                g.setColor(new Color(0, 0, 255, 40));
                g.fill(drag.current);
            }

            // The current time
            Date now = new Date();
            // Drawn only strictly inside the range, from the top of the header to the bottom of
            // the last row; the time is read per paint, so the line advances only when something
            // repaints.
            if (now.after(startDate) && now.before(endDate)) {
                int x = xForDate(now);
                g.setColor(nowColor);
                g.drawLine(x, top, x, rowTop(itemCount()));
            }
        } finally {
            g.dispose();
        }
    }

    private void paintHeader(Graphics2D g, int left, int right, int top, int height) {
        g.setColor(headerBackground);
        // The background starts at the left inset, covering the label column too, while ticks
        // start at the timeline's left edge.
        g.fillRect(area().left, top, right - area().left, height);
        g.setFont(headerFont);
        FontMetrics fm = g.getFontMetrics();
        long span = endDate.getTime() - startDate.getTime();
        // No ticks when the range is empty or inverted or the timeline has no width; the
        // background is already painted.
        if (span <= 0 || right <= left) {
            return;
        }
        // The tick step is the smallest of these that leaves at least 60 pixels between ticks
        long[] steps = {60000L, 5 * 60000L, 15 * 60000L, 30 * 60000L, 3600000L, 2 * 3600000L, 6 * 3600000L,
                12 * 3600000L, 86400000L, 7 * 86400000L};
        long step = steps[steps.length - 1];
        // E.g. an 8-hour range over 800 px: 30 minutes is 50 px, 1 hour is 100 px, so the step is
        // 1 hour. When no step reaches 60 px the week step stays.
        for (long s : steps) {
            if ((double) s / span * (right - left) >= 60) {
                step = s;
                break;
            }
        }
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.SHORT, getLocale());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());
        Calendar cal = Calendar.getInstance(getLocale());
        cal.setTime(startDate);
        // The zone and DST offsets at startDate move the rounding onto local time, so hour and day
        // ticks fall on local boundaries rather than UTC ones.
        long offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        // Rounds the start up to the next multiple of the step, e.g. a start at 10:20 with a
        // 30-minute step puts the first tick at 10:30; a start already on a boundary keeps it.
        long first = ((startDate.getTime() + offset + step - 1) / step) * step - offset;
        g.setColor(headerTextColor);
        g.drawString(dayFormat.format(startDate), left + 2, top + 2 + fm.getAscent());
        for (long t = first; t <= endDate.getTime(); t += step) {
            Date d = new Date(t);
            int x = xForDate(d);
            g.setColor(lineColor);
            g.drawLine(x, top + height - 6, x, top + height);
            g.setColor(headerTextColor);
            // Steps of a day or more label ticks with dates, shorter steps with times.
            String text = step >= 86400000L ? dayFormat.format(d) : timeFormat.format(d);
            g.drawString(text, x + 2, top + height - 4 - fm.getDescent());
        }
        g.setColor(lineColor);
        g.drawLine(area().left, top + height - 1, right, top + height - 1);
    }

    private void paintItems(Graphics2D g, int left, int scheduleLeft, int right) {
        g.setFont(itemFont);
        FontMetrics fm = g.getFontMetrics();
        int labelCol = column(items, "Label");
        int statusCol = column(items, "StatusColor");
        for (int row = 0; row < itemCount(); row++) {
            int y = rowTop(row);
            Object status = value(items, row, statusCol);
            // The stripe is drawn only when a StatusColor cell has a value; a value that does not
            // convert to a color is drawn in lineColor.
            if (status != null) {
                g.setColor(color(status, lineColor));
                g.fillRect(left, y, STATUS_WIDTH, lineHeight);
            }
            Object label = value(items, row, labelCol);
            String text = label == null ? String.valueOf(itemIdAt(row)) : String.valueOf(label);
            g.setColor(getForeground() == null ? Color.BLACK : getForeground());
            // Centers the text vertically, e.g. lineHeight 30, font height 13 and ascent 10 put
            // the baseline at y+18.
            g.drawString(text, left + STATUS_WIDTH + LABEL_PADDING, y + (lineHeight - fm.getHeight()) / 2 + fm.getAscent());
            g.setColor(lineColor);
            g.drawLine(left, y + lineHeight - 1, right, y + lineHeight - 1);
        }
        // Separates the label column from the timeline over the height of all rows.
        g.drawLine(scheduleLeft, rowTop(0), scheduleLeft, rowTop(itemCount()));
    }

    private void paintTimeSpans(Graphics2D g, int left, int right) {
        // Breaks apply to all items
        if (breakEvents != null) {
            // Breaks are shaded over all rows at once, before downtime, which is itself drawn
            // before the events.
            int cStart = column(breakEvents, "StartDate"), cEnd = column(breakEvents, "EndDate");
            g.setColor(BREAK_COLOR);
            for (int i = 0; i < breakEvents.getRowCount(); i++) {
                Rectangle r = span(date(value(breakEvents, i, cStart)), date(value(breakEvents, i, cEnd)), rowTop(0),
                        itemCount() * lineHeight);
                if (r != null) {
                    g.fill(r);
                }
            }
        }
        if (downtimeEvents != null) {
            int cItem = column(downtimeEvents, "ItemId"), cStart = column(downtimeEvents, "StartDate"),
                    cEnd = column(downtimeEvents, "EndDate"), cColor = column(downtimeEvents, "Color");
            for (int i = 0; i < downtimeEvents.getRowCount(); i++) {
                int row = rowOfItem(value(downtimeEvents, i, cItem));
                // Downtime for an item not in the items dataset is not drawn.
                if (row < 0) {
                    continue;
                }
                // One pixel short of the row so the row's bottom line stays visible.
                Rectangle r = span(date(value(downtimeEvents, i, cStart)), date(value(downtimeEvents, i, cEnd)), rowTop(row),
                        lineHeight - 1);
                if (r != null) {
                    g.setColor(color(value(downtimeEvents, i, cColor), DEFAULT_DOWNTIME));
                    g.fill(r);
                }
            }
        }
    }

    /**
     * Same clipping rules as layoutEvents: null for a missing date or no overlap, otherwise cut to
     * the timeline and at least 1 px wide.
     */
    private Rectangle span(Date from, Date to, int y, int height) {
        if (from == null || to == null || !from.before(endDate) || !to.after(startDate)) {
            return null;
        }
        int x1 = Math.max(xForDate(from), scheduleLeft());
        int x2 = Math.min(xForDate(to), scheduleRight());
        return new Rectangle(x1, y, Math.max(1, x2 - x1), height);
    }

    private void paintEvent(Graphics2D g, ScheduledEvent ev, Rectangle r) {
        g.setColor(ev.background);
        g.fillRect(r.x, r.y, r.width, r.height);
        Shape oldClip = g.getClip();
        // Long labels and the progress bar are cut at the event's edge; the clip is restored
        // before the border so the border is drawn whole.
        g.clipRect(r.x, r.y, r.width, r.height);
        g.setFont(eventFont);
        FontMetrics fm = g.getFontMetrics();
        g.setColor(ev.foreground);
        // Without a progress bar the label is centered in the full event height; with one, in the
        // part above it.
        int textHeight = r.height - (ev.pctDone != null ? PROGRESS_HEIGHT + 2 : 0);
        g.drawString(ev.label, r.x + 4, r.y + (textHeight - fm.getHeight()) / 2 + fm.getAscent());
        if (ev.pctDone != null) {
            int pw = Math.max(0, r.width - 8);
            int py = r.y + r.height - PROGRESS_HEIGHT - 3;
            g.setColor(progressBackground);
            g.fillRect(r.x + 4, py, pw, PROGRESS_HEIGHT);
            g.setColor(progressFill);
            // Fill width is pw times the clamped percentage over 100, e.g. pw 60 and PctDone 50
            // fill 30 px; 150 fills all and a negative value fills none.
            g.fillRect(r.x + 4, py, (int) (pw * Math.max(0, Math.min(100, ev.pctDone)) / 100), PROGRESS_HEIGHT);
            g.setColor(progressBorder);
            g.setStroke(new BasicStroke(1f));
            g.drawRect(r.x + 4, py, pw, PROGRESS_HEIGHT);
        }
        g.setClip(oldClip);
        // A null border, either default or selected, is allowed and draws nothing.
        Border b = ev.eventId != null && ev.eventId.equals(selectedEvent) ? selectedEventBorder : eventBorder;
        if (b != null) {
            b.paintBorder(this, g, r.x, r.y, r.width, r.height);
        }
    }

    // ---------------------------------------------------------------- interaction

    private enum DragMode {
        /**
         * BACKGROUND is a drag that starts on an empty part of a row's timeline and selects a time
         * span on that row.
         */
        MOVE, RESIZE_START, RESIZE_END, BACKGROUND
    }

    /**
     * Press position and row, the preview rectangle (null until the pointer has moved), and
     * whether the gesture counts as a drag.
     */
    private static class DragState {
        DragMode mode;
        ScheduledEvent event;
        int pressX;
        int pressY;
        int pressRow;
        Rectangle current;
        boolean moved;
    }

    private DragMode modeAt(ScheduledEvent ev, int x) {
        // Resize zones exist only on events wider than 12 px so narrow events stay movable; the
        // left zone is checked first.
        if (resizeEnabled && ev.bounds.width > 3 * RESIZE_MARGIN) {
            if (x <= ev.bounds.x + RESIZE_MARGIN) {
                return DragMode.RESIZE_START;
            }
            if (x >= ev.bounds.x + ev.bounds.width - RESIZE_MARGIN) {
                return DragMode.RESIZE_END;
            }
        }
        // With dragging disabled, a press outside the resize zones gets no mode and mousePressed
        // discards the drag.
        return dragEnabled ? DragMode.MOVE : null;
    }

    private class MouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            requestFocusInWindow();
            // Popup triggers are checked on both press and release, since platforms differ in
            // which event carries the trigger.
            if (e.isPopupTrigger()) {
                popup(e);
                return;
            }
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            ScheduledEvent ev = eventAt(e.getX(), e.getY());
            drag = new DragState();
            drag.pressX = e.getX();
            drag.pressY = e.getY();
            drag.pressRow = rowAt(e.getY());
            if (ev != null) {
                // The event is selected even when its mode ends up null, so clicking still selects
                // with dragging and resizing off.
                setSelectedEvent(ev.eventId);
                drag.event = ev;
                drag.mode = modeAt(ev, e.getX());
            } else if (drag.pressRow >= 0 && e.getX() >= scheduleLeft()) {
                drag.mode = DragMode.BACKGROUND;
            }
            // Without a mode no DragState is kept, so the following drags and release do nothing.
            if (drag.mode == null) {
                drag = null;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (drag == null) {
                return;
            }
            // Once the pointer has gone more than 2 px in either axis the flag stays set; smaller
            // jitter leaves the gesture a click.
            drag.moved = drag.moved || Math.abs(e.getX() - drag.pressX) > 2 || Math.abs(e.getY() - drag.pressY) > 2;
            if (!drag.moved) {
                return;
            }
            int dx = e.getX() - drag.pressX;
            if (drag.mode == DragMode.BACKGROUND) {
                int x1 = Math.min(drag.pressX, e.getX()), x2 = Math.max(drag.pressX, e.getX());
                // The band always covers the row that was pressed, whatever the pointer's vertical
                // position.
                drag.current = new Rectangle(x1, rowTop(drag.pressRow), x2 - x1, lineHeight);
            } else {
                Rectangle b = new Rectangle(drag.event.bounds);
                if (drag.mode == DragMode.MOVE) {
                    // A move follows the pointer horizontally and snaps vertically to the row
                    // under it; outside the rows it keeps its last row.
                    b.x += dx;
                    int row = rowAt(e.getY());
                    if (row >= 0) {
                        b.y = rowTop(row) + scheduledEventMargin;
                    }
                } else if (drag.mode == DragMode.RESIZE_START) {
                    // The left edge follows the pointer but stays at least 1 px left of the right
                    // edge, e.g. x 100, width 50 and dx 70 give x 149, width 1.
                    int x1 = Math.min(b.x + dx, b.x + b.width - 1);
                    b.width = b.x + b.width - x1;
                    b.x = x1;
                } else {
                    // The right edge follows the pointer, keeping at least 1 px of width.
                    b.width = Math.max(1, b.width + dx);
                }
                drag.current = b;
            }
            repaint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The drag is cleared before anything else, so every return path leaves no stale state
            // and the repaint shows the normal layout.
            DragState d = drag;
            drag = null;
            if (e.isPopupTrigger()) {
                popup(e);
                return;
            }
            if (d == null) {
                return;
            }
            repaint();
            // A gesture that never moved is a click; only a click on an event triggers a callback.
            if (!d.moved) {
                if (d.event != null) {
                    ExtensionFunction.invoke(EquipmentScheduleView.this, log, "onEventClicked", Void.class, null,
                            d.event.itemId, d.event.eventId, e);
                }
                return;
            }
            // The time shift comes from the horizontal pixel shift, e.g. 100 px per hour and a 50
            // px drag to the right give +30 minutes; vertical movement has no effect on it.
            long shift = dateForX(e.getX()).getTime() - dateForX(d.pressX).getTime();
            if (d.mode == DragMode.BACKGROUND) {
                // The span is ordered, whichever way the drag went.
                Date a = dateForX(Math.min(d.pressX, e.getX())), b = dateForX(Math.max(d.pressX, e.getX()));
                ExtensionFunction.invoke(EquipmentScheduleView.this, log, "onBackgroundDragged", Void.class, null,
                        itemIdAt(d.pressRow), a, b, e);
            } else if (d.mode == DragMode.MOVE) {
                int row = rowAt(e.getY());
                // Released outside the rows, the event keeps its item.
                Object newItemId = row >= 0 ? itemIdAt(row) : d.event.itemId;
                // Start and end move by the same shift, so the duration is kept.
                eventDropped(d.event.eventId, d.event.itemId, newItemId, d.event.start, d.event.end,
                        new Date(d.event.start.getTime() + shift), new Date(d.event.end.getTime() + shift));
            } else {
                Date newStart = d.event.start, newEnd = d.event.end;
                if (d.mode == DragMode.RESIZE_START) {
                    // The new start cannot pass the end, and below the new end cannot precede the
                    // start, so a resize can shrink an event to zero length but never invert it.
                    newStart = new Date(Math.min(d.event.start.getTime() + shift, d.event.end.getTime()));
                } else {
                    newEnd = new Date(Math.max(d.event.end.getTime() + shift, d.event.start.getTime()));
                }
                ExtensionFunction.invoke(EquipmentScheduleView.this, log, "onEventResized", Void.class, null,
                        d.event.eventId, d.event.itemId, d.event.start, d.event.end, newStart, newEnd);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // The hover cursor uses the same modeAt test as a press, so it shows what a press
            // there would do; elsewhere it falls back to cursorCode.
            ScheduledEvent ev = eventAt(e.getX(), e.getY());
            DragMode mode = ev == null ? null : modeAt(ev, e.getX());
            setCursor(Cursor.getPredefinedCursor(mode == DragMode.RESIZE_START ? Cursor.W_RESIZE_CURSOR
                    : mode == DragMode.RESIZE_END ? Cursor.E_RESIZE_CURSOR
                    : mode == DragMode.MOVE ? Cursor.MOVE_CURSOR : cursorCode));
        }

        /**
         * Over an event the popup selects it and reports its item and id; elsewhere it reports the
         * item of the row under the pointer, or null outside the rows.
         */
        private void popup(MouseEvent e) {
            ScheduledEvent ev = eventAt(e.getX(), e.getY());
            if (ev != null) {
                setSelectedEvent(ev.eventId);
                ExtensionFunction.invoke(EquipmentScheduleView.this, log, "onEventPopupTrigger", Void.class, null,
                        ev.itemId, ev.eventId, e);
            } else {
                int row = rowAt(e.getY());
                ExtensionFunction.invoke(EquipmentScheduleView.this, log, "onPopupTrigger", Void.class, null,
                        row >= 0 ? itemIdAt(row) : null, e);
            }
        }
    }

    /**
     * Reports a moved event to the scheduleDrop listeners and the onEventDropped extension function.
     */
    protected void eventDropped(String eventId, Object oldItemId, Object newItemId, Date oldStart, Date oldEnd,
                                Date newStart, Date newEnd) {
        // Registered listeners are told first, then the extension function is invoked with the
        // same values.
        ScheduleDropEvent sde = new ScheduleDropEvent(this, eventId, oldItemId, newItemId, oldStart, oldEnd, newStart, newEnd);
        for (ScheduleDropListener l : listenerList.getListeners(ScheduleDropListener.class)) {
            l.scheduledEventDropped(sde);
        }
        ExtensionFunction.invoke(this, log, "onEventDropped", Void.class, null, eventId, oldItemId, newItemId,
                oldStart, oldEnd, newStart, newEnd);
    }

    public void addScheduleDropListener(ScheduleDropListener l) {
        listenerList.add(ScheduleDropListener.class, l);
    }

    public void removeScheduleDropListener(ScheduleDropListener l) {
        listenerList.remove(ScheduleDropListener.class, l);
    }

    public ScheduleDropListener[] getScheduleDropListeners() {
        return listenerList.getListeners(ScheduleDropListener.class);
    }

    // ---------------------------------------------------------------- properties

    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    public void setExtensionFunctions(Map<String, ExtensionFunction> extensionFunctions) {
        this.extensionFunctions = extensionFunctions;
    }

    public Dataset getItems() {
        return items;
    }

    public void setItems(Dataset items) {
        Dataset old = this.items;
        // Nothing derived from the dataset is cached; the repaint lays everything out again from
        // the new data.
        this.items = items;
        firePropertyChange("items", old, items);
        repaint();
    }

    public Dataset getScheduledEvents() {
        return scheduledEvents;
    }

    public void setScheduledEvents(Dataset scheduledEvents) {
        Dataset old = this.scheduledEvents;
        this.scheduledEvents = scheduledEvents;
        firePropertyChange("scheduledEvents", old, scheduledEvents);
        repaint();
    }

    public Dataset getDowntimeEvents() {
        return downtimeEvents;
    }

    public void setDowntimeEvents(Dataset downtimeEvents) {
        Dataset old = this.downtimeEvents;
        this.downtimeEvents = downtimeEvents;
        firePropertyChange("downtimeEvents", old, downtimeEvents);
        repaint();
    }

    public Dataset getBreakEvents() {
        return breakEvents;
    }

    public void setBreakEvents(Dataset breakEvents) {
        Dataset old = this.breakEvents;
        this.breakEvents = breakEvents;
        firePropertyChange("breakEvents", old, breakEvents);
        repaint();
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * A null date is ignored.
     */
    public void setStartDate(Date startDate) {
        // Ignoring null keeps the range defined for xForDate, dateForX and the header; no check
        // makes the start precede the end.
        if (startDate != null) {
            Date old = this.startDate;
            this.startDate = startDate;
            firePropertyChange("startDate", old, startDate);
            repaint();
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * A null date is ignored.
     */
    public void setEndDate(Date endDate) {
        if (endDate != null) {
            Date old = this.endDate;
            this.endDate = endDate;
            firePropertyChange("endDate", old, endDate);
            repaint();
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        // Read by modeAt on each press and hover, so a change applies to the next gesture without
        // a repaint.
        this.dragEnabled = dragEnabled;
    }

    public boolean isResizeEnabled() {
        return resizeEnabled;
    }

    public void setResizeEnabled(boolean resizeEnabled) {
        this.resizeEnabled = resizeEnabled;
    }

    public String getSelectedEvent() {
        return selectedEvent;
    }

    public void setSelectedEvent(String selectedEvent) {
        String old = this.selectedEvent;
        // Also called when an event is pressed or a popup opens on one, so selection by mouse
        // reaches listeners of the selectedEvent property.
        this.selectedEvent = selectedEvent;
        firePropertyChange("selectedEvent", old, selectedEvent);
        repaint();
    }

    public Border getEventBorder() {
        return eventBorder;
    }

    public void setEventBorder(Border eventBorder) {
        this.eventBorder = eventBorder;
        repaint();
    }

    public Border getSelectedEventBorder() {
        return selectedEventBorder;
    }

    public void setSelectedEventBorder(Border selectedEventBorder) {
        this.selectedEventBorder = selectedEventBorder;
        repaint();
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        // Zero or negative heights are ignored, leaving the current height.
        if (lineHeight > 0) {
            this.lineHeight = lineHeight;
            repaint();
        }
    }

    public int getScheduledEventMargin() {
        return scheduledEventMargin;
    }

    public void setScheduledEventMargin(int scheduledEventMargin) {
        // Negative margins are ignored; zero lets events fill their row's full height.
        if (scheduledEventMargin >= 0) {
            this.scheduledEventMargin = scheduledEventMargin;
            repaint();
        }
    }

    public Color getScheduleBackground() {
        return scheduleBackground;
    }

    public void setScheduleBackground(Color scheduleBackground) {
        this.scheduleBackground = scheduleBackground;
        repaint();
    }

    public Color getNowColor() {
        return nowColor;
    }

    public void setNowColor(Color nowColor) {
        this.nowColor = nowColor;
        repaint();
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
        repaint();
    }

    public Font getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(Font headerFont) {
        // The header font also sets the header height, so changing it moves every row down or up.
        this.headerFont = headerFont;
        repaint();
    }

    public Color getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(Color headerTextColor) {
        this.headerTextColor = headerTextColor;
        repaint();
    }

    public Color getHeaderBackground() {
        return headerBackground;
    }

    public void setHeaderBackground(Color headerBackground) {
        this.headerBackground = headerBackground;
        repaint();
    }

    public Color getProgressBackground() {
        return progressBackground;
    }

    public void setProgressBackground(Color progressBackground) {
        this.progressBackground = progressBackground;
        repaint();
    }

    public Color getProgressFill() {
        return progressFill;
    }

    public void setProgressFill(Color progressFill) {
        this.progressFill = progressFill;
        repaint();
    }

    public Color getProgressBorder() {
        return progressBorder;
    }

    public void setProgressBorder(Color progressBorder) {
        this.progressBorder = progressBorder;
        repaint();
    }

    public Font getItemFont() {
        return itemFont;
    }

    public void setItemFont(Font itemFont) {
        // The item font also sets the label column width, so changing it moves where the timeline
        // starts.
        this.itemFont = itemFont;
        repaint();
    }

    public Font getEventFont() {
        return eventFont;
    }

    public void setEventFont(Font eventFont) {
        this.eventFont = eventFont;
        repaint();
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // Header dates and times are formatted with getLocale on each paint, so a repaint is
        // enough to show the new locale.
        super.localeChanged(newLocale);
        repaint();
    }

    /**
     * Fills the schedule with sample items and events when placed in the designer.
     */
    @Override
    public void initialize() {
        // The sample data is laid out column by column, each inner array being one column in the
        // order of the names below; items 1 and 2 get a green status stripe and item 3 red.
        Object[][] itemData = {{1, 2, 3}, {"Line 1", "Line 2", "Line 3"}, {new Color(0, 170, 0), new Color(0, 170, 0), Color.RED}};
        setItems(new BasicDataset(Arrays.asList("ItemId", "Label", "StatusColor"),
                Arrays.<Class<?>>asList(Integer.class, String.class, Color.class), itemData));
        long h = 3600000L;
        long s = startDate.getTime();
        // Times are offsets from startDate, so all three sample events fall inside the default
        // eight-hour range: item 1 from +1 to +4 hours at 50 percent, item 2 from 0 to +3 hours
        // done, item 3 from +2 to +6 hours not started.
        Object[][] eventData = {
                {"1", "2", "3"},
                {1, 2, 3},
                {new Date(s + h), new Date(s), new Date(s + 2 * h)},
                {new Date(s + 4 * h), new Date(s + 3 * h), new Date(s + 6 * h)},
                {"Order 1001", "Order 1002", "Order 1003"},
                {50, 100, 0}};
        setScheduledEvents(new BasicDataset(Arrays.asList("EventId", "ItemId", "StartDate", "EndDate", "Label", "PctDone"),
                Arrays.<Class<?>>asList(String.class, Integer.class, Date.class, Date.class, String.class, Integer.class),
                eventData));
        // Item 3 is down from the start for an hour and a half, ending before its event begins at
        // +2 hours.
        Object[][] downData = {{3}, {new Date(s)}, {new Date(s + h + h / 2)}};
        setDowntimeEvents(new BasicDataset(Arrays.asList("ItemId", "StartDate", "EndDate"),
                Arrays.<Class<?>>asList(Integer.class, Date.class, Date.class), downData));
    }
}

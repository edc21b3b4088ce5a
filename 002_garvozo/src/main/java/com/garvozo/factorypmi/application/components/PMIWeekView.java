/*
 * Shows a week of events in a Swing panel as day columns against hour rows. The constructor starts
 * on today's date and lays out an empty grid. initUI then rebuilds the whole view: layoutGrid
 * works out the displayed days and installs the layout, and each event that findEventsForDay
 * returns is cut to its day and the zoom range, turned into rows and minute offsets, and added as
 * a box from createComponent. Painting draws the header and the grid and records the cell
 * rectangles and column edges that the mouse handlers use for hover and click, so hit-testing
 * reflects the last paint. Setters fire property changes and then either repaint or rebuild, and
 * most methods share the one Calendar, setting its time before they read it.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.calendar.common.EventItem;
import com.garvozo.factorypmi.application.components.calendar.common.PMICalendarUtils;
import com.garvozo.factorypmi.application.components.calendar.layouts.TableGridLayoutConstraints;
import com.garvozo.factorypmi.application.components.calendar.weekview.EventBox;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.client.components.WeekViewLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Class to generate a Week View Calendar: one column per day of the week that holds the displayed
 * date (Monday to Friday when the weekend is hidden), one row per hour, and the events of the
 * events dataset placed in their day and time. Overlapping events share their day's column.
 */
public class PMIWeekView extends AbstractVisionPanel implements MouseListener, MouseMotionListener,
        DesignerInitializable, ActionListener, LocaleListener {
    /** Today's date, refreshed at midnight */
    public Date todayDate = new Date();
    /**
     * AM and PM names indexed by Calendar.AM_PM (0 or 1), loaded by updateDateInfo for the 12 hour
     * hour labels.
     */
    private String[] amPm = new String[2];
    /**
     * Formats each day's column header; updateDateInfo rebuilds it for the locale, and
     * paintWeekDays needs it set, which is why the constructor loads it first.
     */
    private SimpleDateFormat headerFormat;
    /**
     * Formats the hour labels when useLocaleTimeFormat is on.
     */
    private SimpleDateFormat hourFormat;

    /** Number of minutes in a day */
    private static final int MINUTES_IN_DAY = 60 * 24;
    /** Number of minutes per hour row */
    private static final int GRID_MARKS = 60;
    /**
     * Number of columns getDisplayedDays returns with the weekend shown; WORK_DAYS below is the
     * count without it.
     */
    private static final int DAYS_IN_WEEK = 7;
    private static final int WORK_DAYS = 5;

    /** Displayed date and event data */
    int month;
    /**
     * Day of month; with month (1 to 12, one more than Calendar.MONTH) and year it picks which
     * week is shown.
     */
    int day;
    int year;
    /**
     * Minutes per subdivision of each hour row, 30 by default, giving two marks per hour;
     * setGridMarks limits it to divisors of 60.
     */
    int gridMarks = 30;
    /**
     * Read by findEventsForDay; setEvents replaces it and rebuilds every box.
     */
    Dataset events = null;

    /** Attributes for Colors */
    Color weekDaysForeground = new Color(0, 0, 0, 255); // Black
    Color weekDaysBackground = new Color(255, 255, 255); // White
    Color boxOutline = new Color(193, 193, 193, 255); // Light Grey
    Color calendarBackground = new Color(255, 255, 255); // White
    Color todayBackground = new Color(228, 237, 248, 125); // Light Blue
    Color selectedBackground = new Color(255, 228, 181, 125); // Light Orange
    Color hoverBackground = new Color(252, 255, 219, 255); // Light Yellow
    Color hourForeground = new Color(132, 132, 132, 255); // Darker Grey
    Color nonWorkingHourBackground = new Color(246, 244, 244, 125); //Lighter grey
    Color eventForeground = null; // null: each event's text takes a dark shade of its color

    /** Attributes for Fonts */
    Font eventFont = new Font("Dialog", Font.PLAIN, 10);
    Font hourFont = new Font("Dialog", Font.PLAIN, 10);
    Font weekdayFont = new Font("Dialog", Font.PLAIN, 11);

    /** Attributes for Mouse Actions */
    int selectedEvent = -1;
    /**
     * Id of the box under the mouse, -1 for none.
     */
    int hoveredEvent = -1;
    /**
     * String form of the TimeInfo cell under the mouse, such as "9:30", or "" for none;
     * paintCalendar matches it through TimeInfo.equals.
     */
    String hoveredTime = "";
    /**
     * Midnight date of the last clicked day column, or null.
     */
    Date selectedDay = null;
    /**
     * Midnight date of the day column under the mouse, or null when the mouse is outside the grid.
     */
    Date hoveredDay = null;

    /**
     * Hours before workingStartHour and from workingEndHour on are shaded with
     * nonWorkingHourBackground; the setters keep start below end.
     */
    int workingStartHour = 8;
    int workingEndHour = 18;
    /**
     * When on, the grid shows only autoZoomStartHour to autoZoomEndHour instead of the whole day;
     * an end of 0 counts as 24, see getEndHour.
     */
    boolean autoZoom = false;
    int autoZoomStartHour = 7;
    int autoZoomEndHour = 19;
    /**
     * Unless useLocaleTimeFormat is on, picks hour labels such as "13:00" over "1 PM".
     */
    boolean twentyFourHour = false;
    /**
     * False shows Monday to Friday only, whatever the locale's first day of the week.
     */
    boolean showWeekend = true;
    /**
     * Handed to each EventBox as it is created, so changing it needs a rebuild.
     */
    boolean showEventTime = true;
    boolean useLocaleTimeFormat = false;

    /**
     * Shared by getDisplayedDays, initUI, setupTimer, sameDay and paintCalendar; each sets the
     * time before reading fields. localeChanged replaces it, and getCal hands out this same
     * instance.
     */
    private Calendar cal;
    /**
     * The selected box; initUI clears it when the rebuild no longer holds that box among the
     * children.
     */
    private EventBox currentEvent;
    /** The displayed days, at midnight, left to right */
    private List<Date> days = new ArrayList<Date>();
    /** Grid cells recorded during the last paint, one row of cells spanning all day columns */
    private List<TimeInfo> allTimes = new ArrayList<TimeInfo>();
    /** Left edge of each day column and, last, the right edge of the grid, from the last paint */
    private int[] columnEdges = new int[0];
    /**
     * Reused by SwingUtilities.calculateInnerArea on each paint; it holds the area inside the
     * border insets.
     */
    private Rectangle rect;

    /**
     * Pixel width of the hour label column; headerHeight is the height of the weekday row. Both go
     * to WeekViewLayout and into the painting, so the boxes line up with the painted grid.
     */
    private int firstColumnWidth = 50;
    private int headerHeight = 25;
    /**
     * Fires first at the next midnight and then every 24 hours, see setupTimer.
     */
    private Timer todayTimer;

    public PMIWeekView() {
        // Default size only; the rows and columns stretch with the panel.
        setPreferredSize(new Dimension(500, 361));
        updateDateInfo(getLocale());
        // Starts on today's date in the component's locale.
        cal = Calendar.getInstance(getLocale());
        cal.setTime(todayDate);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        // The view handles its own mouse events, and mouseEntered, mouseExited and mousePressed
        // also act when the event's source is an EventBox.
        addMouseListener(this);
        addMouseMotionListener(this);

        // Escape clears the selection; the binding sits in the default input map, so it fires only
        // while the view has focus, which mouseClicked requests.
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
        this.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
            public void actionPerformed(ActionEvent e) {
                setSelectedEvent(-1);
            }
        });
        // Only the empty grid here: initUI asks subclasses for their events, which they can give
        // only once constructed
        layoutGrid();
    }

    /**
     * Always focusable, so the Escape binding can receive keys.
     */
    public boolean isFocusable() {
        return true;
    }

    /**
     * Starts or restarts the midnight timer. The first delay runs to the next midnight by cal's
     * clock, and later fires repeat every 24 hours after that.
     */
    private void setupTimer() {
        int secondsInDay = 60 * 60 * 24;
        if (todayTimer == null) {
            todayTimer = new Timer(secondsInDay * 1000, this);
        } else {
            todayTimer.stop();
        }
        cal.setTimeInMillis(System.currentTimeMillis());
        // Seconds left today, e.g. at 22:30:15 it is 86400 - 79200 - 1800 - 15 = 5385 seconds.
        int secondsTillTomorrow = secondsInDay - (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60)
                - (cal.get(Calendar.MINUTE) * 60) - cal.get(Calendar.SECOND);
        todayTimer.setInitialDelay(secondsTillTomorrow * 1000);
        todayTimer.start();
    }

    /**
     * Listener of todayTimer, so this runs at midnight.
     */
    public void actionPerformed(ActionEvent e) {
        // Fired at midnight
        todayDate = new Date();
        // The new todayDate moves the today highlight, and initUI rebuilds the grid.
        initUI();
    }

    /**
     * The days shown for the current year, month and day: the locale's week holding that date, or
     * Monday to Friday of its week when the weekend is hidden.
     */
    public List<Date> getDisplayedDays() {
        List<Date> ret = new ArrayList<Date>();
        // clear() zeroes every field, milliseconds included, so each returned date is exactly
        // midnight.
        cal.clear();
        cal.set(year, month - 1, day, 0, 0, 0);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int count;
        if (showWeekend) {
            // Steps back to the locale's first day of the week; the + 7 keeps the remainder
            // non-negative. With Sunday first and a Wednesday date: (4 - 1 + 7) % 7 = 3 days back.
            cal.add(Calendar.DAY_OF_MONTH, -((dow - cal.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK));
            count = DAYS_IN_WEEK;
        } else {
            // Steps back to Monday. A Sunday gives (1 - 2 + 7) % 7 = 6, so it shows the Monday to
            // Friday before it, and a Saturday goes 5 days back to the same Monday.
            cal.add(Calendar.DAY_OF_MONTH, -((dow - Calendar.MONDAY + DAYS_IN_WEEK) % DAYS_IN_WEEK));
            count = WORK_DAYS;
        }
        for (int i = 0; i < count; i++) {
            ret.add(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return ret;
    }

    private int getStartHour() {
        // Without zoom the grid starts at midnight.
        return autoZoom ? autoZoomStartHour : 0;
    }

    private int getEndHour() {
        // A zoom end of 0 stands for the end of the day, so 7 to 0 shows 7:00 to 24:00.
        return autoZoom && autoZoomEndHour != 0 ? autoZoomEndHour : 24;
    }

    /**
     * Finds the displayed days and sets the layout of their grid: one column per day, one row per
     * hour, each row subdivided into grid marks.
     */
    private void layoutGrid() {
        // numRows counts hours and fakerows counts gridMarks subdivisions; zoom 7 to 19 with 30
        // minute marks gives 12 and 24.
        int numRows = ((getEndHour() - getStartHour()) * 60) / GRID_MARKS;
        int fakerows = ((getEndHour() - getStartHour()) * 60) / gridMarks;
        // Recomputed here because showWeekend, the date and the locale all change the column
        // count.
        days = getDisplayedDays();
        setLayout(new WeekViewLayout(numRows, days.size(), firstColumnWidth, headerHeight, GRID_MARKS, fakerows));
    }

    /**
     * Rebuilds the event boxes of the displayed week.
     */
    protected void initUI() {
        // Every box is dropped and made again from the dataset.
        removeAll();
        layoutGrid();
        // Minutes covered by the grid, e.g. 720 for a 7 to 19 zoom.
        int rangeMinutes = (getEndHour() - getStartHour()) * 60;

        for (int col = 0; col < days.size(); col++) {
            Date dayStart = days.get(col);
            // The day runs from this midnight to the next one, found through the Calendar rather
            // than by adding fixed milliseconds.
            cal.setTime(dayStart);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date dayEnd = cal.getTime();

            for (EventItem item : findEventsForDay(dayStart)) {
                // Skips events that lack a start or an end, or that do not overlap this day
                // according to EventItem.overlaps.
                if (item.getStartDate() == null || item.getEndDate() == null || !item.overlaps(dayStart, dayEnd)) {
                    continue;
                }
                // Events running over midnight are cut at the day's bounds
                Date start = item.getStartDate().before(dayStart) ? dayStart : item.getStartDate();
                // An end past midnight is pulled back by 1 ms so it stays on this day; rounding up
                // below then gives minute 1440, the 24:00 line.
                Date end = item.getEndDate().after(dayEnd) ? new Date(dayEnd.getTime() - 1) : item.getEndDate();
                // Drops spans that are empty or inverted after clipping.
                if (!start.before(end)) {
                    continue;
                }

                // Minutes from the top of the grid, e.g. 9:15 with a zoom from 7 gives 555 - 420 =
                // 135.
                int startMinute = (int) ((start.getTime() - dayStart.getTime()) / 60000L) - getStartHour() * 60;
                // Ends are rounded up to the minute, so 16:59:59.999 ends on the 17:00 line
                int endMinute = (int) ((end.getTime() - dayStart.getTime() + 59999L) / 60000L) - getStartHour() * 60;
                // Events lying wholly before or after the shown hours get no box; ones that cross
                // the range are cut to it on the next two lines.
                if (endMinute <= 0 || startMinute >= rangeMinutes) {
                    continue; // outside the zoomed range
                }
                startMinute = Math.max(startMinute, 0);
                endMinute = Math.min(endMinute, rangeMinutes);
                if (endMinute <= startMinute) {
                    endMinute = startMinute + 1;
                }

                // Rows are hours. startMinute 135 gives row 2 with the box 15 minutes down, and
                // endMinute 170 gives row 2 with 60 - 50 = 10 minutes left empty at the bottom.
                int startRow = startMinute / GRID_MARKS;
                int topOffset = startMinute - (startRow * GRID_MARKS);
                int endRow = endMinute / GRID_MARKS;
                int rest = endMinute - (endRow * GRID_MARKS);
                int bottomOffset = rest == 0 ? 0 : GRID_MARKS - rest;
                // An end exactly on an hour line, such as 180, closes the row before it: endRow
                // becomes 2 with no bottom offset.
                if (rest == 0) {
                    endRow = endRow - 1;
                }

                // Gets the bounds cut to this day, so an event lasting several days gets one box
                // per day, each with the same id.
                JComponent comp = createComponent(item, start, end);
                // The box spans startRow to endRow in this day's column, with offsets in minutes
                // and its layer from getLayer.
                add(comp, new TableGridLayoutConstraints(startRow, col, endRow, col, topOffset, bottomOffset, 0, 0,
                        getLayer(item)));
            }
        }

        // The boxes were all rebuilt, so unless createComponent handed back the selected box, it
        // is gone and the selection is cleared, which fires selectedEvent as -1.
        List<Component> comps = Arrays.asList(getComponents());
        if (currentEvent != null && !comps.contains(currentEvent)) {
            setCurrentEvent(null);
        }
        // revalidate lets the layout place the new children.
        revalidate();
        repaint();
    }

    /**
     * The events to show on the given day (at midnight): those of the events dataset overlapping it.
     */
    protected List<EventItem> findEventsForDay(Date day) {
        // Asks EventItem for this day's events, using a new Calendar of the view's locale rather
        // than the shared one.
        return EventItem.getEventItems(Calendar.getInstance(getLocale()), events, day);
    }

    /**
     * Creates the box showing an event on one day; start and end are the event's bounds cut to that
     * day.
     */
    protected JComponent createComponent(EventItem item, Date startDate, Date endDate) {
        // The box gets both the bounds cut to this day and the event's full start and end.
        EventBox box = new EventBox(this, item.getID(), startDate, endDate, item.getStartDate(), item.getEndDate(),
                item.getDisplay(), item.getColor());
        box.setFont(eventFont);
        box.setDisplayTime(showEventTime);
        // Null leaves the box's own text color in place.
        if (eventForeground != null) {
            box.setUnselectedFontColor(eventForeground);
        }
        return box;
    }

    /**
     * The layer an event's box goes on; boxes overlap only other boxes of their layer.
     */
    protected int getLayer(EventItem event) {
        // All boxes share layer 0 here; subclasses can return other layers.
        return 0;
    }

    public Dataset getEvents() {
        return events;
    }

    /**
     * Fires the change and rebuilds even when the same dataset is passed in again.
     */
    public void setEvents(Dataset events) {
        Dataset oldDS = this.events;
        this.events = events;
        firePropertyChange("events", oldDS, events);
        initUI();
    }

    public int getYear() {
        return year;
    }

    /**
     * Ignores an unchanged or non-positive year; the selection is cleared before the rebuild.
     */
    public void setYear(int year) {
        int oldYear = this.year;
        if (this.year != year && year > 0) {
            this.year = year;
            firePropertyChange("year", oldYear, year);
            setCurrentEvent(null);
            initUI();
        }
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        int oldMonth = this.month;
        // Only 1 to 12 is accepted.
        if (this.month != month && month >= 1 && month <= 12) {
            this.month = month;
            firePropertyChange("month", oldMonth, month);
            setCurrentEvent(null);
            initUI();
        }
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        int oldDay = this.day;
        // Accepts 1 to 31 whatever the month; the Calendar is lenient by default, so February 31
        // shows the week of the matching early March date.
        if (this.day != day && day >= 1 && day <= 31) {
            this.day = day;
            firePropertyChange("day", oldDay, day);
            setCurrentEvent(null);
            initUI();
        }
    }

    public Date getSelectedDay() {
        return selectedDay;
    }

    /**
     * No check on the date; only its year and day of year matter, through sameDay.
     */
    public void setSelectedDay(Date selectedDay) {
        Date old = this.selectedDay;
        this.selectedDay = selectedDay;
        firePropertyChange("selectedDay", old, selectedDay);
        repaint();
    }

    public Date getHoveredDay() {
        return hoveredDay;
    }

    /**
     * Ignored; the hovered day follows the mouse.
     */
    public void setHoveredDay(Date hoveredDay) {
    }

    /**
     * Sets the day without a repaint of its own; mouseMoved first calls setHoveredTimeOnly, whose
     * repaint request runs after both fields are set.
     */
    protected void setHoveredDayOnly(Date hoveredDay) {
        Date old = this.hoveredDay;
        this.hoveredDay = hoveredDay;
        firePropertyChange("hoveredDay", old, hoveredDay);
    }

    public String getHoveredTime() {
        return hoveredTime;
    }

    /**
     * Ignored; the hovered time follows the mouse.
     */
    public void setHoveredTime(String hoveredTime) {
    }

    /**
     * "" means no cell. The event fires only on a change, but a repaint is always requested, since
     * the hover fill depends on the day too.
     */
    public void setHoveredTimeOnly(String hoveredTime) {
        String oldTime = this.hoveredTime;
        this.hoveredTime = hoveredTime;
        if (!oldTime.equals(hoveredTime)) {
            firePropertyChange("hoveredTime", oldTime, hoveredTime);
        }
        repaint();
    }

    public int getSelectedEvent() {
        return selectedEvent;
    }

    /**
     * Sets the id without touching any box; setCurrentEvent uses it to publish the selection.
     */
    public void setSelectedEventOnly(int selectedEvent) {
        if (this.selectedEvent == selectedEvent) {
            return;
        }
        int oldItem = this.selectedEvent;
        this.selectedEvent = selectedEvent;
        firePropertyChange("selectedEvent", oldItem, selectedEvent);
    }

    /**
     * Selects the displayed event with the given id, or clears the selection for -1. An id that no
     * displayed event has leaves the selection as it was.
     */
    public void setSelectedEvent(int selectedEvent) {
        if (selectedEvent == -1) {
            setCurrentEvent(null);
            return;
        }
        // Boxes are added day by day, so several may share an id, and the first one in child order
        // wins; paintChildren moves the selected box to index 0.
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof EventBox && ((EventBox) c).getID() == selectedEvent) {
                setCurrentEvent((EventBox) c);
                return;
            }
        }
    }

    public int getHoveredEvent() {
        return hoveredEvent;
    }

    /**
     * Ignored; the hovered event follows the mouse.
     */
    public void setHoveredEvent(int hoveredEvent) {
    }

    /**
     * Fires only when the id changes; -1 means none.
     */
    public void setHoveredEventOnly(int hoveredEvent) {
        if (this.hoveredEvent == hoveredEvent) {
            return;
        }
        int oldItem = this.hoveredEvent;
        this.hoveredEvent = hoveredEvent;
        firePropertyChange("hoveredEvent", oldItem, hoveredEvent);
    }

    public EventBox getCurrentEvent() {
        return currentEvent;
    }

    /**
     * Deselects the old box, selects the new one and publishes its id, or -1 for null; passing the
     * current box does nothing.
     */
    public void setCurrentEvent(EventBox currentEvent) {
        if (this.currentEvent == currentEvent) {
            return;
        }
        if (this.currentEvent != null) {
            this.currentEvent.setSelected(false);
        }
        this.currentEvent = currentEvent;
        if (currentEvent != null) {
            currentEvent.setSelected(true);
            setSelectedEventOnly(currentEvent.getID());
        } else {
            setSelectedEventOnly(-1);
        }
    }

    public Calendar getCal() {
        return cal;
    }

    public Date getTodayDate() {
        return todayDate;
    }

    public boolean isAutoZoom() {
        return autoZoom;
    }

    /**
     * Rebuilds, since the rows and the box positions depend on the shown hours.
     */
    public void setAutoZoom(boolean autoZoom) {
        this.autoZoom = autoZoom;
        initUI();
    }

    public int getAutoZoomStartHour() {
        return autoZoomStartHour;
    }

    public void setAutoZoomStartHour(int autoZoomStartHour) {
        // Start must stay below the end unless the end is 0, which means 24; with an end of 19, a
        // start of 20 is refused.
        if (autoZoomStartHour >= 0 && autoZoomStartHour <= 24
                && (autoZoomStartHour < this.autoZoomEndHour || this.autoZoomEndHour == 0)) {
            this.autoZoomStartHour = autoZoomStartHour;
            if (this.autoZoom) {
                initUI();
            }
        }
    }

    public int getAutoZoomEndHour() {
        return autoZoomEndHour;
    }

    public void setAutoZoomEndHour(int autoZoomEndHour) {
        // End must exceed the start, or be 0 for the end of the day.
        if (autoZoomEndHour >= 0 && autoZoomEndHour <= 24
                && (autoZoomEndHour > this.autoZoomStartHour || autoZoomEndHour == 0)) {
            this.autoZoomEndHour = autoZoomEndHour;
            if (this.autoZoom) {
                initUI();
            }
        }
    }

    public int getWorkingStartHour() {
        return workingStartHour;
    }

    public void setWorkingStartHour(int workingStartHour) {
        // Working hours only affect shading, so a repaint is enough.
        if (workingStartHour >= 0 && workingStartHour <= 24 && workingStartHour < workingEndHour) {
            this.workingStartHour = workingStartHour;
            repaint();
        }
    }

    public int getWorkingEndHour() {
        return workingEndHour;
    }

    public void setWorkingEndHour(int workingEndHour) {
        if (workingEndHour >= 0 && workingEndHour <= 24 && workingEndHour > workingStartHour) {
            this.workingEndHour = workingEndHour;
            repaint();
        }
    }

    public int getGridMarks() {
        return gridMarks;
    }

    public void setGridMarks(int gridMarks) {
        // Multiples of 5 from 5 to 60 minutes that divide the hour evenly
        if (gridMarks > 0 && gridMarks <= GRID_MARKS && gridMarks % 5 == 0
                && GRID_MARKS % gridMarks == 0) {
            this.gridMarks = gridMarks;
            initUI();
        }
    }

    public boolean isTwentyFourHour() {
        return twentyFourHour;
    }

    public void setTwentyFourHour(boolean twentyFourHour) {
        // Labels are painted, not laid out, so only a repaint is needed.
        this.twentyFourHour = twentyFourHour;
        repaint();
    }

    public boolean isShowWeekend() {
        return showWeekend;
    }

    public void setShowWeekend(boolean showWeekend) {
        // Rebuilds, since the number of columns changes between 5 and 7.
        this.showWeekend = showWeekend;
        initUI();
    }

    public boolean isShowEventTime() {
        return showEventTime;
    }

    public void setShowEventTime(boolean showEventTime) {
        // Rebuilds because each box takes this setting only when it is created.
        this.showEventTime = showEventTime;
        initUI();
    }

    /**
     * With this on, the hour labels take the locale's time format instead of the 24 hour setting.
     */
    public boolean isUseLocaleTimeFormat() {
        return useLocaleTimeFormat;
    }

    public void setUseLocaleTimeFormat(boolean useLocaleTimeFormat) {
        this.useLocaleTimeFormat = useLocaleTimeFormat;
        repaint();
    }

    public Font getEventFont() {
        return eventFont;
    }

    public void setEventFont(Font eventFont) {
        // Rebuilds since the font is set on each box at creation.
        this.eventFont = eventFont;
        initUI();
    }

    public Font getHourFont() {
        return hourFont;
    }

    public void setHourFont(Font hourFont) {
        this.hourFont = hourFont;
        repaint();
    }

    public Font getWeekdayFont() {
        return weekdayFont;
    }

    public void setWeekdayFont(Font weekdayFont) {
        this.weekdayFont = weekdayFont;
        repaint();
    }

    public Color getWeekDaysForeground() {
        return weekDaysForeground;
    }

    /**
     * Colors drawn by the view only need a repaint; eventForeground goes into the boxes, so its
     * setter rebuilds.
     */
    public void setWeekDaysForeground(Color weekDaysForeground) {
        this.weekDaysForeground = weekDaysForeground;
        repaint();
    }

    public Color getWeekDaysBackground() {
        return weekDaysBackground;
    }

    public void setWeekDaysBackground(Color weekDaysBackground) {
        this.weekDaysBackground = weekDaysBackground;
        repaint();
    }

    public Color getBoxOutline() {
        return boxOutline;
    }

    public void setBoxOutline(Color boxOutline) {
        this.boxOutline = boxOutline;
        repaint();
    }

    public Color getCalendarBackground() {
        return calendarBackground;
    }

    public void setCalendarBackground(Color calendarBackground) {
        this.calendarBackground = calendarBackground;
        repaint();
    }

    public Color getTodayBackground() {
        return todayBackground;
    }

    public void setTodayBackground(Color todayBackground) {
        this.todayBackground = todayBackground;
        repaint();
    }

    public Color getSelectedBackground() {
        return selectedBackground;
    }

    public void setSelectedBackground(Color selectedBackground) {
        this.selectedBackground = selectedBackground;
        repaint();
    }

    public Color getHoverBackground() {
        return hoverBackground;
    }

    public void setHoverBackground(Color hoverBackground) {
        this.hoverBackground = hoverBackground;
        repaint();
    }

    public Color getHourForeground() {
        return hourForeground;
    }

    public void setHourForeground(Color hourForeground) {
        this.hourForeground = hourForeground;
        repaint();
    }

    public Color getNonWorkingHourBackground() {
        return nonWorkingHourBackground;
    }

    public void setNonWorkingHourBackground(Color nonWorkingHourBackground) {
        this.nonWorkingHourBackground = nonWorkingHourBackground;
        repaint();
    }

    public Color getEventForeground() {
        return eventForeground;
    }

    /**
     * The text color of unselected events; null gives each event a dark shade of its own color.
     */
    public void setEventForeground(Color eventForeground) {
        this.eventForeground = eventForeground;
        initUI();
    }

    protected String getNoon() {
        // Label used for 12 PM in 12 hour mode, taken from the translations; subclasses may
        // override it.
        return TranslationUtils._t(this, "words.noon");
    }

    // ---------------------------------------------------------------- mouse

    private Point toViewPoint(MouseEvent e) {
        // Events that come from child boxes carry coordinates relative to the box, so they are
        // converted into the view's coordinates before hit-testing.
        Object src = e.getSource();
        if (src instanceof Component && src != this) {
            return SwingUtilities.convertPoint((Component) src, e.getPoint(), this);
        }
        return e.getPoint();
    }

    public void mouseDragged(MouseEvent e) {
        // Dragging is treated as moving, so the hover keeps following the mouse.
        mouseMoved(e);
    }

    public void mouseMoved(MouseEvent e) {
        Point p = toViewPoint(e);
        // The hovered day is set only while the point is on a grid cell, so the header and the
        // hour column clear it.
        TimeInfo timeInfo = findTimeAt(p.x, p.y);
        setHoveredTimeOnly(timeInfo != null ? timeInfo.toString() : "");
        setHoveredDayOnly(timeInfo != null ? findDayAt(p.x) : null);
    }

    public void mouseClicked(MouseEvent e) {
        // Taking focus lets Escape clear the selection afterwards.
        requestFocusInWindow();
        Point p = toViewPoint(e);
        // Only clicks on grid cells select a day; clicks on a box are handled by mousePressed.
        if (findTimeAt(p.x, p.y) != null) {
            Date d = findDayAt(p.x);
            if (d != null) {
                setSelectedDay(d);
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
        // Only boxes report entry; entering the view itself changes nothing.
        Object obj = e.getSource();
        if (obj instanceof EventBox) {
            setHoveredEventOnly(((EventBox) obj).getID());
        }
    }

    public void mouseExited(MouseEvent e) {
        // Leaving a box clears the hovered event, and leaving the view clears the hovered time and
        // day.
        Object obj = e.getSource();
        if (obj instanceof EventBox) {
            setHoveredEventOnly(-1);
        } else {
            setHoveredTimeOnly("");
            setHoveredDayOnly(null);
        }
    }

    public void mousePressed(MouseEvent e) {
        // Pressing a box selects it; pressing the empty grid leaves the selection as it was.
        Object obj = e.getSource();
        if (obj instanceof EventBox) {
            setCurrentEvent((EventBox) obj);
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * The grid cell (time of day) at a point, from the last paint; null outside the grid.
     */
    protected TimeInfo findTimeAt(int x, int y) {
        // Cells span every day column, so the cell gives only the time and findDayAt supplies the
        // day. Bounds are inclusive, but neighbouring cells do not share pixels: each starts one
        // pixel below the line above it.
        for (TimeInfo tmp : allTimes) {
            if (x >= tmp.getX1() && x <= tmp.getX2() && y >= tmp.getY1() && y <= tmp.getY2()) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * The displayed day whose column holds x, from the last paint; null outside the day columns.
     */
    protected Date findDayAt(int x) {
        // Columns are half-open, from one edge up to the next; both lengths are checked because
        // the list of days and the edges can differ until the next paint.
        for (int i = 0; i + 1 < columnEdges.length && i < days.size(); i++) {
            if (x >= columnEdges[i] && x < columnEdges[i + 1]) {
                return days.get(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- painting

    private int getNumGridMarks() {
        // Subdivisions in the shown range, e.g. 24 hours with 30 minute marks gives 48.
        return ((getEndHour() - getStartHour()) * GRID_MARKS) / gridMarks;
    }

    protected void paintComponent(Graphics graphics) {
        // The view fills its own background below instead of calling the superclass paint.
        Graphics2D g = (Graphics2D) graphics;
        // Excludes the border insets.
        rect = SwingUtilities.calculateInnerArea(this, rect);
        int h = rect.height, w = rect.width, x = rect.x, y = rect.y;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int numGridMarks = getNumGridMarks();
        // Leftover pixels go below the grid, as in the layout, so the rows line up with the boxes
        int gridHeight = Math.max(0, (h - headerHeight) / numGridMarks);
        // e.g. with h = 400 and 48 marks: 375 / 48 = 7 pixels per mark and 375 - 336 = 39 pixels
        // left over.
        int gridHeightFill = (h - headerHeight) - (gridHeight * numGridMarks);

        g.setPaint(calendarBackground);
        g.fillRect(x, y, w, h);

        // At least one column so the division below is safe; the width remainder stays right of
        // the last edge.
        int n = Math.max(1, days.size());
        int colWidth = (w - firstColumnWidth) / n;
        // Rebuilt on every paint; the painting loops and findDayAt read it.
        columnEdges = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            columnEdges[i] = x + firstColumnWidth + i * colWidth;
        }

        paintWeekDays(g, x, y, w, headerHeight);
        // Leaving out the leftover pixels makes paintCalendar's own h / numGridMarks come out
        // equal to gridHeight here.
        paintCalendar(g, x, y + headerHeight, w, h - headerHeight - gridHeightFill);
    }

    private boolean sameDay(Date a, Date b) {
        // Null never matches, so an unset selected or hovered day highlights nothing; the
        // comparison uses cal's time zone.
        if (a == null || b == null) {
            return false;
        }
        cal.setTime(a);
        int y1 = cal.get(Calendar.YEAR), d1 = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTime(b);
        return y1 == cal.get(Calendar.YEAR) && d1 == cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Paints the header: the year over the hour column, then each day's weekday and date.
     */
    protected void paintWeekDays(Graphics2D g, int x, int y, int w, int h) {
        g.setPaint(weekDaysBackground);
        g.fillRect(x, y, w, h);

        FontMetrics fm = g.getFontMetrics(weekdayFont);
        g.setPaint(weekDaysForeground);
        g.setFont(weekdayFont);
        String yearStr = Integer.toString(year);
        // Centres the year over the hour column; the baseline is the top, plus half the spare
        // height, plus the ascent.
        g.drawString(yearStr, x + (firstColumnWidth / 2) - (fm.stringWidth(yearStr) / 2),
                y + ((h - fm.getHeight()) / 2) + fm.getAscent());

        // Today's header is drawn in bold.
        Font bold = weekdayFont.deriveFont(Font.BOLD);
        for (int i = 0; i < days.size() && i + 1 < columnEdges.length; i++) {
            int colX = columnEdges[i];
            int colW = columnEdges[i + 1] - colX;
            boolean today = sameDay(days.get(i), todayDate);
            if (today) {
                g.setPaint(todayBackground);
                // Starts one pixel right so the column's separator line stays visible.
                g.fillRect(colX + 1, y, colW - 1, h);
            }
            g.setPaint(boxOutline);
            g.drawLine(colX, y, colX, y + h);

            Font f = today ? bold : weekdayFont;
            g.setFont(f);
            fm = g.getFontMetrics(f);
            String header = headerFormat.format(days.get(i));
            g.setPaint(weekDaysForeground);
            g.drawString(header, colX + (colW / 2) - (fm.stringWidth(header) / 2),
                    y + ((h - fm.getHeight()) / 2) + fm.getAscent());
        }
    }

    /**
     * Paints the grid: non-working hours, today's and the selected day's columns, hour labels and
     * the grid lines; records the grid cells for hit-testing.
     */
    protected void paintCalendar(Graphics2D g, int x, int y, int w, int h) {
        // Cells are recorded again on each paint, so hit-testing matches what is on screen.
        allTimes.clear();
        int startHour = getStartHour();
        int numHours = getEndHour() - startHour;
        int numGridMarks = getNumGridMarks();
        int gridHeight = h / numGridMarks;
        // Pixels per hour; as gridMarks divides 60 this is exact, e.g. 7 pixels times 48 marks
        // over 24 hours gives 14.
        int labelGridHeight = gridHeight * numGridMarks / numHours;
        int gridLeft = x + firstColumnWidth;
        // Right edge of the last column, which can sit left of w by the width remainder.
        int gridRight = columnEdges.length > 0 ? columnEdges[columnEdges.length - 1] : w;

        // Non-working hours
        g.setPaint(nonWorkingHourBackground);
        // Working hours as rows of the shown range, clamped into it. With a 7 to 19 zoom and 8 to
        // 18 work hours, 1 hour is shaded at the top and 1 at the bottom; without zoom, 8 and 6.
        int workStart = Math.max(0, Math.min(numHours, workingStartHour - startHour));
        int workEnd = Math.max(0, Math.min(numHours, workingEndHour - startHour));
        g.fillRect(gridLeft, y + 1, gridRight - gridLeft, labelGridHeight * workStart);
        g.fillRect(gridLeft, y + 1 + labelGridHeight * workEnd, gridRight - gridLeft, labelGridHeight * (numHours - workEnd));

        // Today's and the selected day's columns
        for (int i = 0; i < days.size() && i + 1 < columnEdges.length; i++) {
            Color fill = null;
            // The selected day wins over today when they are the same.
            if (sameDay(days.get(i), selectedDay)) {
                fill = selectedBackground;
            } else if (sameDay(days.get(i), todayDate)) {
                fill = todayBackground;
            }
            if (fill != null) {
                g.setPaint(fill);
                // Inset by a pixel so the grid lines stay visible.
                g.fillRect(columnEdges[i] + 1, y + 1, columnEdges[i + 1] - columnEdges[i] - 1, gridHeight * numGridMarks - 1);
            }
        }

        // Hour labels, each against the line ending its hour
        g.setPaint(hourForeground);
        g.setFont(hourFont);
        FontMetrics fm = g.getFontMetrics(hourFont);
        cal.clear();
        // Labels start at the first hour line below the top and run up to the line before the
        // bottom, e.g. 1 to 23 for a whole day; clear() leaves no minutes behind.
        cal.set(year, month - 1, day, startHour + 1, 0, 0);
        for (int i = 1; i < numHours; i++) {
            String header;
            if (useLocaleTimeFormat) {
                header = hourFormat.format(cal.getTime());
            } else if (twentyFourHour) {
                header = cal.get(Calendar.HOUR_OF_DAY) + ":00";
            } else if (cal.get(Calendar.HOUR) == 0) {
                header = getNoon();
            } else {
                // e.g. 1 PM gives "1 " followed by the locale's PM name.
                header = cal.get(Calendar.HOUR) + " " + amPm[cal.get(Calendar.AM_PM)];
            }
            int lineY = y + i * labelGridHeight;
            // Right-aligned 8 pixels left of the grid, with the baseline half an ascent below the
            // line so the text sits centred on it.
            g.drawString(header, gridLeft - 8 - fm.stringWidth(header), lineY + fm.getAscent() / 2);
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }

        // Grid lines and cells
        Color faded = new Color(boxOutline.getRed(), boxOutline.getGreen(), boxOutline.getBlue(), 125);
        // Every marksPerHour-th line is an hour line, e.g. 4 for 15 minute marks.
        int marksPerHour = Math.max(1, numGridMarks / numHours);
        int minutes = startHour * 60;
        for (int i = 0; i < numGridMarks; i++) {
            int top = y + i * gridHeight;
            g.setPaint(i % marksPerHour == 0 ? boxOutline : faded);
            g.drawLine(gridLeft, top, gridRight, top);

            // Times step by gridMarks from the start hour, e.g. 7:00, 7:30, 8:00 with a zoom from
            // 7 and 30 minute marks.
            TimeInfo timeInfo = new TimeInfo(minutes / 60, minutes % 60, gridLeft + 1, gridRight, top + 1, top + gridHeight);
            allTimes.add(timeInfo);
            // Compares the cell with the hoveredTime string, then fills only the cell in the
            // hovered day's column.
            if (timeInfo.equals(hoveredTime) && hoveredDay != null) {
                for (int c = 0; c < days.size() && c + 1 < columnEdges.length; c++) {
                    if (sameDay(days.get(c), hoveredDay)) {
                        g.setPaint(hoverBackground);
                        g.fillRect(columnEdges[c] + 1, top + 1, columnEdges[c + 1] - columnEdges[c] - 1, gridHeight - 1);
                    }
                }
            }
            minutes += gridMarks;
        }
        g.setPaint(boxOutline);
        // Closes the grid with a bottom line and draws every column edge, including the edge of
        // the hour column and the right end.
        g.drawLine(gridLeft, y + gridHeight * numGridMarks, gridRight, y + gridHeight * numGridMarks);
        for (int edge : columnEdges) {
            g.drawLine(edge, y, edge, y + gridHeight * numGridMarks);
        }
    }

    @Override
    protected void paintChildren(Graphics graphics) {
        // Moving the selected box to z-order 0 paints it last, above any box it overlaps, as long
        // as it is still a child.
        if (currentEvent != null && currentEvent.getParent() == this) {
            setComponentZOrder(currentEvent, 0);
        }
        super.paintChildren(graphics);
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Fills the calendar with sample events on the first days of the displayed week when placed in
     * the designer.
     */
    @Override
    public void initialize() {
        // A sample dataset with start, end, color and text columns; data is indexed by column and
        // then row.
        List<String> cols = Arrays.asList("startDate", "endDate", "displayColor", "display");
        List<Class<?>> types = Arrays.<Class<?>>asList(Date.class, Date.class, String.class, String.class);
        List<Date> shown = getDisplayedDays();
        // Each span is {day index, start hour, start minute, end hour, end minute}.
        int[][] spans = {{0, 8, 0, 12, 0}, {1, 8, 0, 9, 30}, {2, 13, 0, 15, 0}};
        String[] colors = {"blue", "red", "orange"};
        String[] texts = {"Meeting", "Email Customer", "Phone Call"};
        Object[][] data = new Object[4][spans.length];
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < spans.length; i++) {
            // Index + 1 starts from the second displayed day, which is Monday for a Sunday-first
            // week with the weekend shown; the min keeps the index inside the list.
            c.setTime(shown.get(Math.min(spans[i][0] + 1, shown.size() - 1)));
            c.set(Calendar.HOUR_OF_DAY, spans[i][1]);
            c.set(Calendar.MINUTE, spans[i][2]);
            data[0][i] = c.getTime();
            c.set(Calendar.HOUR_OF_DAY, spans[i][3]);
            c.set(Calendar.MINUTE, spans[i][4]);
            data[1][i] = c.getTime();
            data[2][i] = colors[i];
            data[3][i] = texts[i];
        }
        // Rebuilds the boxes from the sample data.
        setEvents(new BasicDataset(cols, types, data));
    }

    @Override
    protected void onStartup() {
        // Starts the midnight refresh when the component starts up.
        setupTimer();
    }

    @Override
    protected void onShutdown() {
        // Stops the timer so it stops firing after shutdown.
        if (todayTimer != null) {
            todayTimer.stop();
        }
    }

    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // The new formats, the new Calendar and its first day of the week can all change the
        // headers and the displayed days, so the grid is rebuilt.
        updateDateInfo(newLocale);
        cal = Calendar.getInstance(newLocale);
        initUI();
    }

    /**
     * Loads the AM/PM names and the header and hour formats for a locale.
     */
    public void updateDateInfo(Locale locale) {
        // Called by the constructor and by localeChanged, before anything is painted in that
        // locale.
        amPm = PMICalendarUtils.getAmPmNames(locale);
        headerFormat = new SimpleDateFormat(PMICalendarUtils.getWeekMonthDayFormat(locale, true, true), locale);
        hourFormat = new SimpleDateFormat(PMICalendarUtils.getHoursFormat(locale), locale);
    }

    /**
     * One grid cell of the calendar: the time of day at its top and its pixel bounds from the last
     * paint. Its string form, such as "9:30", is what the hoveredTime property holds, and it equals
     * that string.
     */
    public static class TimeInfo {
        /**
         * Hour and minute at the top of the cell.
         */
        private final int hour;
        private final int minute;
        /**
         * Pixel bounds in view coordinates, inclusive on all sides, as findTimeAt tests them.
         */
        private final int x1;
        private final int x2;
        private final int y1;
        private final int y2;

        public TimeInfo(int hour, int minute, int x1, int x2, int y1, int y2) {
            this.hour = hour;
            this.minute = minute;
            this.x1 = x1;
            this.x2 = x2;
            this.y1 = y1;
            this.y2 = y2;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public int getX1() {
            return x1;
        }

        public int getX2() {
            return x2;
        }

        public int getY1() {
            return y1;
        }

        public int getY2() {
            return y2;
        }

        @Override
        public String toString() {
            // The minute is padded and the hour is not, e.g. "9:05" or "13:30".
            return String.format("%d:%02d", hour, minute);
        }

        /**
         * Equal to another TimeInfo of the same time, or to its own string form.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TimeInfo) {
                return ((TimeInfo) obj).hour == hour && ((TimeInfo) obj).minute == minute;
            }
            // Lets paintCalendar compare a cell directly with the hoveredTime string.
            return obj instanceof String && obj.equals(toString());
        }

        @Override
        public int hashCode() {
            // Built from the same string as equals, so two TimeInfos with the same time hash
            // alike.
            return toString().hashCode();
        }
    }
}

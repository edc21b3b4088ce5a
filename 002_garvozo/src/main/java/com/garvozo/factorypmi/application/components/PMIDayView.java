package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.calendar.common.EventItem;
import com.garvozo.factorypmi.application.components.calendar.common.PMICalendarUtils;
import com.garvozo.factorypmi.application.components.calendar.dayview.EventBox;
import com.garvozo.factorypmi.application.components.calendar.layouts.TableGridLayout;
import com.garvozo.factorypmi.application.components.calendar.layouts.TableGridLayoutConstraints;
import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Class to generate a Day View Calendar
 *
 */
@SuppressWarnings({"ClassWithTooManyConstructors", "MethodReturnOfConcreteClass"})
public class PMIDayView extends AbstractVisionPanel implements MouseListener, MouseMotionListener,
        DesignerInitializable, ActionListener, LocaleListener {
    /** Today's date, refreshed at midnight */
    public Date todayDate = new Date();
    private String[] amPm = new String[2];
    private SimpleDateFormat headerFormat;

    /** Number of minutes in a day */
    private static final int MINUTES_IN_DAY = 60 * 24;
    /** Static Field for number of minutes per hour */
    private static final int GRID_MARKS = 60;

    /** Displayed date and event data */
    int month;
    int day;
    int year;
    int gridMarks = 30;
    Dataset events = null;

    /** Attributes for Colors */
    Color weekDaysForeground = new Color(0, 0, 0, 255); // Black
    Color weekDaysBackground = new Color(255, 255, 255); // White
    Color boxOutline = new Color(193, 193, 193, 255); // Light Grey
    Color calendarBackground = new Color(255, 255, 255); // White
    Color todayBackground = new Color(228, 237, 248, 125); // Light Blue
    Color hoverBackground = new Color(252, 255, 219, 255); // Light Yellow
    Color hourForeground = new Color(132, 132, 132, 255); // Darker Grey
    Color nonWorkingHourBackground = new Color(246, 244, 244, 125); //Lighter grey

    /** Attributes for Fonts */
    Font eventFont = new Font("Default", Font.PLAIN, 10);
    Font hourFont = new Font("Default", Font.PLAIN, 10);
    Font weekdayFont = new Font("Default", Font.PLAIN, 11);

    /** Attributes for Mouse Actions */
    int selectedEvent;
    int hoveredEvent;
    String hoveredTime;

    private Calendar cal;
    private EventBox currentEvent;

    private List<PMIWeekView.TimeInfo> allTimes;
    private Rectangle rect;

    private int firstColumnWidth = 50;
    private int headerHeight = 25;
    private Timer todayTimer;
    int workingStartHour;
    int workingEndHour;
    boolean autoZoom;
    int autoZoomStartHour;
    int autoZoomEndHour;
    boolean twentyFourHour = false;

    /**
     * Class Constructor
     */
    public PMIDayView() {
        // updateDateInfo must run before the first paint, because paintWeekDays formats the header
        // with headerFormat and the hour labels index amPm.
        setPreferredSize(new Dimension(298, 361));
        updateDateInfo(getLocale());
        cal = Calendar.getInstance(getLocale());
        cal.setTime(todayDate);
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, but the month property is 1 to 12. Every cal.set call
        // subtracts 1 again.
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        allTimes = new ArrayList<PMIWeekView.TimeInfo>();
        addMouseListener(this);
        addMouseMotionListener(this);

        // A value of -1 means no event is selected or hovered. setSelectedEvent and
        // setCurrentEvent both treat -1 that way.
        selectedEvent = -1;
        hoveredEvent = -1;
        hoveredTime = "";
        autoZoom = false;
        autoZoomStartHour = 7;
        autoZoomEndHour = 19;
        workingStartHour = 8;
        workingEndHour = 18;

        // The Escape key clears the selection. mouseClicked requests focus so that this binding
        // can receive the key.
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
        this.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
            public void actionPerformed(ActionEvent e) {
                setSelectedEvent(-1);

            }
        });
    }

    public boolean isFocusable() {
        return true;
    }

    private void setupTimer() {
        // A full day in seconds, 86400. This sets the repeat period, so after the first firing the
        // timer fires every 24 hours.
        int secondsTillTomorrow = 60 * 60 * 24;
        if (todayTimer == null) {
            todayTimer = new Timer(secondsTillTomorrow * 1000, this);
        } else {
            // On a second call the running timer is stopped before its initial delay is reset.
            todayTimer.stop();
        }

        cal.setTimeInMillis(System.currentTimeMillis());


        // Seconds left until the next midnight. For example, at 22:30:15 this gives 86400 - 79200
        // - 1800 - 15 = 5385 seconds.
        secondsTillTomorrow = secondsTillTomorrow - (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60)
                - (cal.get(Calendar.MINUTE) * 60) - cal.get(Calendar.SECOND);
        todayTimer.setInitialDelay(secondsTillTomorrow * 1000);
        todayTimer.start();

    }

    public void actionPerformed(ActionEvent e) {
        // Fired at midnight. todayDate moves to the new day so the today highlight and the layout
        // follow it.
        todayDate = new Date();
        initUI();
    }

    /**
     * Method for UI generation
     */
    private void initUI() {
        // The layout is rebuilt from scratch. Every child is an EventBox added below, and
        // setSelectedEvent relies on that when it casts children.
        removeAll();
        int numRows;
        int fakerows;

        // numRows counts hour rows and fakerows counts grid-mark rows. With zoom from 7 to 19 and
        // gridMarks 30, that gives 12 and 24. Without zoom it gives 24 and 24 * 60 / gridMarks.
        if (autoZoom) {
            // An autoZoomEndHour of 0 means the zoomed range runs to the end of the day, so hour
            // 24 is used as the end.
            if (autoZoomEndHour != 0) {
                numRows = ((autoZoomEndHour - autoZoomStartHour) * 60) / GRID_MARKS; //Grid Marks is in minutes, so have to convert to hours

                //Grid Marks Zoom
                fakerows = ((autoZoomEndHour - autoZoomStartHour) * 60) / gridMarks;
            } else {
                numRows = ((24 - autoZoomStartHour) * 60) / GRID_MARKS;

                //Grid Marks Zoom
                fakerows = ((24 - autoZoomStartHour) * 60) / gridMarks;
            }
        } else {
            numRows = MINUTES_IN_DAY / GRID_MARKS;

            //Grid Marks Zoom
            fakerows = MINUTES_IN_DAY / gridMarks;
        }
        setLayout(new TableGridLayout(numRows, 1, firstColumnWidth, headerHeight, 0, 0, GRID_MARKS, fakerows));


        EventBox lbl = null;
        // The displayed day at midnight is used as the reference when EventItem.getEvents picks
        // that day's events from the dataset.
        cal.set(year, month - 1, day, 0, 0, 0);
        Date currentTime = cal.getTime();
        Dataset dayEvents = EventItem.getEvents(cal, events, currentTime);
        for (int j = 0; j < dayEvents.getRowCount(); j++) {
            // Dataset columns are read by position: 0 is the id, 1 is the start, 2 is the end, 3
            // is the color and 4 is the display text.
            Date tmpDate = (Date) dayEvents.getValueAt(j, 1);
            Date tmpDate2 = (Date) dayEvents.getValueAt(j, 2);

            // Events whose start and end are equal get no box at all.
            if (!tmpDate.equals(tmpDate2)) {
                Integer id = (Integer) dayEvents.getValueAt(j, 0);
                lbl = new EventBox(this,
                        id,
                        tmpDate,
                        tmpDate2,
                        dayEvents.getValueAt(j, 4).toString(),
                        (Color) dayEvents.getValueAt(j, 3),
                        eventFont);

                // Keeps the selection highlight on the box that replaces the one removed by
                // removeAll.
                if (id == selectedEvent) {
                    lbl.setSelected(true);
                    currentEvent = lbl;
                }

                // Work out the event's starting row and offset in minutes
                cal.setTime(tmpDate);
                int startDay = cal.get(Calendar.DAY_OF_MONTH);
                // Minutes since midnight. For example, 9:45 gives 585, so the event starts in row
                // 9 with a 45 minute top offset.
                int startMinute = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
                if (autoZoom) {
                    // Under zoom, rows count from autoZoomStartHour. An event that starts before
                    // the zoomed range gets a negative minute and is pinned to the top of row 0.
                    startMinute = startMinute - (autoZoomStartHour * 60);
                }

                int start = startMinute / GRID_MARKS;
                int topOffset = startMinute - (start * GRID_MARKS);
                if (start < 0) {
                    start = 0;
                    topOffset = 0;
                }

                cal.setTime(tmpDate2);

                // An event that ends on a later day of the month than it starts is cut off at the
                // end of the displayed day, which is 1440 minutes.
                int endMinute = cal.get(Calendar.DAY_OF_MONTH) != startDay
                        ? MINUTES_IN_DAY : (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
                if (autoZoom) {
                    endMinute = endMinute - (autoZoomStartHour * 60);
                }

                int endStart = endMinute / GRID_MARKS;
                int tmp = endMinute - (endStart * GRID_MARKS);
                // The end row and the bottom offset are measured back from the end of that row.
                // For example, an end of 9:30 (570 minutes) gives row 9 with a bottom offset of
                // 30. An end of 12:00 (720 minutes) gives a remainder of 0, so the box ends flush
                // at the bottom of row 11, not at the top of row 12.
                int bottomOffset = tmp == 0 ? 0 : GRID_MARKS - tmp;

                if (tmp == 0) {
                    endStart = endStart - 1;
                }

                // Keeps the end row within the grid when a zoomed range ends before the event
                // does.
                if (endStart >= numRows) {
                    endStart = numRows - 1;
                    bottomOffset = 0;
                }
                add(lbl, new TableGridLayoutConstraints(start, 0, endStart, 0, topOffset, bottomOffset, 0, 0, 0));
                // Passes the box's mouse events on to this panel, so that mousePressed,
                // mouseEntered and mouseExited see an EventBox as their source.
                EventDelegateDispatcher.initializeDispatchers(lbl, this, 2);
            }
        }
        List<Component> comps = Arrays.asList(getComponents());
        // If the selected box was removed by removeAll and not re-added, the selection is dropped.
        // That fires selectedEvent as -1.
        if (!comps.contains(currentEvent)) {
            setCurrentEvent(null);
        }
        revalidate();
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Dataset getEvents() {
        return events;
    }

    public void setEvents(Dataset events) {
        Dataset oldDS = this.events;
        this.events = events;

        // The property change fires before the layout is rebuilt with the new data.
        firePropertyChange("events", oldDS, events);

        initUI();
    }

    public boolean isAutoZoom() {
        return autoZoom;
    }

    public void setAutoZoom(boolean autoZoom) {
        this.autoZoom = autoZoom;
        initUI();
    }

    public int getAutoZoomStartHour() {
        return autoZoomStartHour;
    }

    public void setAutoZoomStartHour(int autoZoomStartHour) {
        // The start hour must be 0 to 24 and lie before the end hour, unless the end hour is 0,
        // which stands for end of day. Any other value is ignored without notice.
        if (autoZoomStartHour >= 0 && autoZoomStartHour <= 24 &&
                (autoZoomStartHour < this.autoZoomEndHour || this.autoZoomEndHour == 0)) {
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
        // The end hour may be 0 to mean end of day. Otherwise it must lie after the start hour.
        // Invalid values are ignored.
        if (autoZoomEndHour >= 0 && autoZoomEndHour <= 24 &&
                (autoZoomEndHour > this.autoZoomStartHour || autoZoomEndHour == 0)) {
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
        // The start hour must stay strictly before workingEndHour. Invalid values are ignored
        // without notice.
        if (workingStartHour >= 0 && workingStartHour <= 24 && workingStartHour < workingEndHour) {
            this.workingStartHour = workingStartHour;
            initUI();
        }

    }

    public int getWorkingEndHour() {
        return workingEndHour;
    }

    public void setWorkingEndHour(int workingEndHour) {
        if (workingEndHour >= 0 && workingEndHour <= 24 && workingEndHour > workingStartHour) {
            this.workingEndHour = workingEndHour;
            initUI();
        }

    }

    @SuppressWarnings({"EmptyMethod"})
    public int getGridMarks() {
        return gridMarks;
    }

    public void setGridMarks(int gridMarks) {
        // Only multiples of 5 from 5 to 60 minutes that divide the hour evenly are accepted. For
        // example, 30 gives two marks per hour and 15 gives four.
        if (gridMarks > 0 && gridMarks <= GRID_MARKS && gridMarks % 5 == 0
                && GRID_MARKS % gridMarks == 0) {
            this.gridMarks = gridMarks;
            repaint();
        }
    }

    @SuppressWarnings({"EmptyMethod"})
    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        int oldDay = this.day;
        // Setting the same value does nothing. Values outside 1 to 31 are ignored. A change clears
        // the current selection before the layout is rebuilt.
        if (this.day == day) {
            return;
        } else if (day >= 1 && day <= 31) {
            this.day = day;
            firePropertyChange("day", oldDay, day);
            setCurrentEvent(null);
            initUI();
        }
    }

    @SuppressWarnings({"EmptyMethod"})
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        int oldMonth = this.month;
        if (this.month == month) {
            return;
        } else if (month >= 1 && month <= 12) {
            this.month = month;
            firePropertyChange("month", oldMonth, month);
            setCurrentEvent(null);
            initUI();
        }
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        int oldYear = this.year;
        if (this.year == year) {
            return;
        } else if (year > 0) {
            this.year = year;
            firePropertyChange("year", oldYear, year);
            setCurrentEvent(null);
            initUI();
        }
    }

    @SuppressWarnings({"EmptyMethod"})
    public String getHoveredTime() {
        return hoveredTime;
    }

    public void setHoveredTime(String hoveredTime) {
    }

    public void setHoveredTimeOnly(String hoveredTime) {
        String oldTime = this.hoveredTime;
        this.hoveredTime = hoveredTime;
        // The event fires only on a real change, but the panel repaints every time because the
        // hover fill depends on hoveredTime.
        if (!oldTime.equals(hoveredTime)) {
            firePropertyChange("hoveredTime", oldTime, hoveredTime);
        }
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public int getSelectedEvent() {
        return selectedEvent;
    }

    // Updates the property without touching any box. setCurrentEvent calls this after it has
    // already changed the box highlight.
    public void setSelectedEventOnly(int selectedEvent) {
        if (this.selectedEvent == selectedEvent) {
            return;
        }

        int oldItem = this.selectedEvent;
        this.selectedEvent = selectedEvent;
        firePropertyChange("selectedEvent", oldItem, selectedEvent);
    }

    public void setSelectedEvent(int selectedEvent) {
        // The new id is stored first and rolled back if no displayed box has that id. In that case
        // no property change fires.
        int oldItem = this.selectedEvent;
        this.selectedEvent = selectedEvent;


        boolean found = false;
        if (selectedEvent != -1) {
            EventBox event;
            for (int i = 0; i < getComponentCount(); i++) {
                event = (EventBox) getComponent(i);
                if (selectedEvent == event.getID()) {
                    setCurrentEvent(event);
                    found = true;
                    break;
                }
            }
        } else {
            setCurrentEvent(null);
            found = true;
        }

        if (found) {
            firePropertyChange("selectedEvent", oldItem, selectedEvent);
        } else {
            this.selectedEvent = oldItem;
        }

    }

    @SuppressWarnings({"EmptyMethod"})
    public int getHoveredEvent() {
        return hoveredEvent;
    }

    @SuppressWarnings({"UnusedParameters"})
    public void setHoveredEvent(int hoveredEvent) {
    }

    public void setHoveredEventOnly(int hoveredEvent) {
        // Only mouse tracking changes this value, through this method.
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

    public void setCurrentEvent(EventBox currentEvent) {
        // The old box is deselected before the new one is selected, so at most one box shows as
        // selected.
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

    public void setEventFont(Font eventFont) {
        this.eventFont = eventFont;
        // Needs a rebuild rather than a repaint, because each EventBox receives the font when it
        // is created.
        initUI();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Font getEventFont() {
        return eventFont;
    }

    public void setHourFont(Font hourFont) {
        this.hourFont = hourFont;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Font getHourFont() {
        return hourFont;
    }

    @SuppressWarnings({"EmptyMethod"})
    public Font getWeekdayFont() {
        return weekdayFont;
    }

    /** Calendar settings **/
    public void setWeekdayFont(Font weekdayFont) {
        this.weekdayFont = weekdayFont;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getWeekDaysForeground() {
        return weekDaysForeground;
    }

    public void setWeekDaysForeground(Color weekDaysForeground) {
        this.weekDaysForeground = weekDaysForeground;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getWeekDaysBackground() {
        return weekDaysBackground;
    }

    public void setWeekDaysBackground(Color weekDaysBackground) {
        this.weekDaysBackground = weekDaysBackground;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getBoxOutline() {
        return boxOutline;
    }

    public void setBoxOutline(Color boxOutline) {
        this.boxOutline = boxOutline;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getCalendarBackground() {
        return calendarBackground;
    }

    public void setCalendarBackground(Color calendarBackground) {
        this.calendarBackground = calendarBackground;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getTodayBackground() {
        return todayBackground;
    }

    public void setTodayBackground(Color todayBackground) {
        this.todayBackground = todayBackground;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getHoverBackground() {
        return hoverBackground;
    }

    public void setHoverBackground(Color hoverBackground) {
        this.hoverBackground = hoverBackground;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getHourForeground() {
        return hourForeground;
    }

    public void setHourForeground(Color hourForeground) {
        this.hourForeground = hourForeground;
        repaint();
    }

    @SuppressWarnings({"EmptyMethod"})
    public Color getNonWorkingHourBackground() {
        return nonWorkingHourBackground;
    }

    public void setNonWorkingHourBackground(Color nonWorkingHourBackground) {
        this.nonWorkingHourBackground = nonWorkingHourBackground;
        repaint();
    }
    public boolean isTwentyFourHour() {
        return twentyFourHour;
    }

    public void setTwentyFourHour(boolean twentyFourHour) {
        this.twentyFourHour = twentyFourHour;
        repaint();
    }

    /**
     * Method to get Noon
     *
     * @return  Noon string.
     */
    protected String getNoon() {
        return TranslationUtils._t(this, "words.noon");
    }

    /**
     * Method to establish mouse dragging.
     *
     * @param e the event to be processed
     */
    public void mouseDragged(MouseEvent e) {
        // A drag updates the hovered time in the same way as a plain move.
        mouseMoved(e);
    }

    /**
     * Method for mouse movement.
     *
     * @param e the event to be processed
     */
    public void mouseMoved(MouseEvent e) {
        // The time is found by hit-testing the cells recorded during the last paint. Outside any
        // cell it becomes an empty string.
        PMIWeekView.TimeInfo timeInfo = findTimeAt(e.getX(), e.getY());
        if (timeInfo != null) {
            setHoveredTimeOnly(timeInfo.toString());
        } else {
            setHoveredTimeOnly("");
        }
    }

    /**
     * Method for mouse clicks. This will place focus on this panel so that
     * keyboard actions will work (such as the Escape action to unselect
     * an event.)
     *
     * @param e the event to be processed
     */
    public void mouseClicked(MouseEvent e) {
        requestFocusInWindow();
    }

    /**
     * Method for mouse entering.
     *
     * @param e the event to be processed
     */
    public void mouseEntered(MouseEvent e) {
        Object obj = e.getSource();
        if (obj instanceof EventBox) {
            setHoveredEventOnly(((EventBox) obj).getID());
        }
    }

    /**
     * Method for mouse exits.
     *
     * @param e the event to be processed
     */
    public void mouseExited(MouseEvent e) {
        Object obj = e.getSource();

        // Leaving the panel clears the hovered time. Leaving an event box clears the hovered
        // event.
        if (!(obj instanceof EventBox)) {
            setHoveredTimeOnly("");
        } else if (obj instanceof EventBox) {
            setHoveredEventOnly(-1);
        }
    }

    /**
     * Method for mouse presses.
     *
     * @param e the event to be processed
     */
    public void mousePressed(MouseEvent e) {
        Object obj = e.getSource();
        if (obj instanceof EventBox) {
            EventBox event = (EventBox) obj;
            setCurrentEvent(event);
        }
    }

    /**
     * Mouse releases are ignored.
     *
     * @param e the event to be processed
     */
    public void mouseReleased(MouseEvent e) {

    }

    /**
     * Method for getting the time frame for a given instance of the calendar.
     *
     * @param x  the x-axis value of the point.
     * @param y  the y-axis value of the point.
     * @return returns a timeInfo object containing the hour and minute for a given instance.
     */
    private PMIWeekView.TimeInfo findTimeAt(int x, int y) {
        PMIWeekView.TimeInfo ret = null;
        // The first cell whose bounds contain the point wins. The bounds include their edges, so a
        // point on a shared line matches the upper cell.
        for (int i = 0; i < allTimes.size(); i++) {
            PMIWeekView.TimeInfo tmp = allTimes.get(i);
            if (x >= tmp.getX1() && x <= tmp.getX2() && y >= tmp.getY1() && y <= tmp.getY2()) {
                ret = tmp;
                break;
            }
        }
        return ret;
    }

    /**
     * Method to paint the calendar.
     *
     * @param graphics the graphics object that we will paint on.
     */
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        // Local Variables
        int h, w, x, y;
        int tmpHeight, gridHeight, gridHeightFill, numGridMarks;

        // The passed rectangle is reused between paints to avoid allocating a new one each time.
        rect = SwingUtilities.calculateInnerArea(this, rect);

        // Get Height and Width of inner area
        h = rect.height;
        w = rect.width;
        x = rect.x;
        y = rect.y;

        g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // This is the same mark count as in paintCalendar. Both must agree so that the grid fits
        // the height handed over below.
        if (autoZoom) {
            if (autoZoomEndHour != 0) {
                numGridMarks = ((autoZoomEndHour - autoZoomStartHour) * GRID_MARKS) / gridMarks;
            } else {
                numGridMarks = ((24 - autoZoomStartHour) * GRID_MARKS) / gridMarks;
            }
        } else {
            numGridMarks = MINUTES_IN_DAY / gridMarks; // 48 if Marks on half hour intervals
        }

        // The pixels that do not divide evenly are left at the bottom, so every grid row is the
        // same height. For example, with a height of 400 and 48 marks: 375 / 48 = 7, which leaves
        // 39 spare pixels, and the calendar gets 336.
        gridHeight = (h - headerHeight) / numGridMarks; // height of each left column grid box
        gridHeightFill = (h - headerHeight) - (gridHeight * numGridMarks);
        tmpHeight = headerHeight + gridHeightFill;

        // Set background and paint rectangle based on the local variables provided above
        g.setPaint(calendarBackground);
        g.fillRect(x, y, w, h);

        // Call paintWeekDays() method for the table headings
        paintWeekDays(g, x, y, w, headerHeight);

        // Call paintCalendar method for table background and lines
        paintCalendar(g, x, y + headerHeight, w, h - tmpHeight);
    }

    /**
     * Method to paint the week days.
     *
     * @param g the graphics object that we will paint on.
     * @param x  the upper left corner x-axis position of the table.
     * @param y  the upper left corner y-axis position of the table.
     * @param w  the width of the table.
     * @param h  the height of the table.
     */
    protected void paintWeekDays(Graphics2D g, int x, int y, int w, int h) {
        int tmpX, tmpY;
        String header;
        Font fontBold;
        FontMetrics fm;
        int startX = x;
        int boxWidth = w - firstColumnWidth;

        cal.setTime(todayDate);
        int todayMonth = cal.get(Calendar.MONTH);
        int todayDay = cal.get(Calendar.DAY_OF_MONTH);
        int todayYear = cal.get(Calendar.YEAR);


        fontBold = weekdayFont.deriveFont(Font.BOLD);
        fm = g.getFontMetrics(weekdayFont);

        g.setPaint(weekDaysBackground);
        g.fillRect(x, y, w, h);

        // The year is centered in the first column of the header.
        tmpX = startX + (firstColumnWidth / 2) - (fm.stringWidth(Integer.toString(year)) / 2); // Year X Data String (1st column of header)
        tmpY = y + ((h - fm.getHeight()) / 2) + fm.getAscent(); // Year Y Data String (1st column of header)
        g.setPaint(weekDaysForeground);
        g.setFont(weekdayFont);
        g.drawString(Integer.toString(year), tmpX, tmpY);
        startX += firstColumnWidth;


        cal.set(year, month - 1, day, 0, 0, 0);

        // The cell list is cleared here and refilled by paintCalendar. paintComponent calls this
        // method first, so the two must stay in that order.
        allTimes.clear();

        // The header column gets the today fill and a bold font only when the displayed date is
        // today.
        if (todayMonth == cal.get(Calendar.MONTH) &&
                todayDay == cal.get(Calendar.DAY_OF_MONTH) && todayYear == cal.get(Calendar.YEAR)) {
            g.setFont(fontBold);
            fm = g.getFontMetrics(fontBold);
            g.setPaint(boxOutline);
            g.drawLine(startX, y, startX, h);
            g.drawLine(startX + boxWidth - 1, y, startX + boxWidth - 1, h);
            // draw rest
            g.setPaint(todayBackground);
            g.fillRect(startX + 1, y, boxWidth - 1, h);
        } else {
            g.setFont(weekdayFont);
            fm = g.getFontMetrics(weekdayFont);
        }

        // Get the header for the top header box
        header = headerFormat.format(cal.getTime());

        // Find the proper position for the header
        tmpX = startX + (boxWidth / 2) - (fm.stringWidth(header) / 2);
        tmpY = y + ((h - fm.getHeight()) / 2) + fm.getAscent();
        g.setFont(weekdayFont);
        g.setPaint(weekDaysForeground);
        g.drawString(header, tmpX, tmpY);
    }

    @Override
    protected void paintChildren(Graphics graphics) {
        if (currentEvent != null) {
            // Moves the selected box to the front so that it paints over any boxes that overlap
            // it.
            setComponentZOrder(currentEvent, 0);
        }
        super.paintChildren(graphics);
    }

    /**
     * Method to paint the rows and background of the calendar
     *
     * @param g the graphics object that we will paint on.
     * @param x  the upper left corner x-axis position of the table.
     * @param y  the upper left corner y-axis position of the table.
     * @param w  the width of the table.
     * @param h  the height of the table.
     */
    protected void paintCalendar(Graphics2D g, int x, int y, int w, int h) {
        int startX = x + firstColumnWidth;
        int startY = y;
        int boxWidth = w - firstColumnWidth;

        // Variable for number of marks - If a Mark interval is on the hour, 24 will be used
        int numGridMarks;
        int labelGridHeight;

        if (autoZoom) {
            if (autoZoomEndHour != 0) {
                numGridMarks = ((autoZoomEndHour - autoZoomStartHour) * GRID_MARKS) / gridMarks; //Grid Marks is in minutes, so have to convert to hours
                // Each hour label spans one hour of the drawing height, for example 336 / 24 = 14
                // pixels without zoom.
                labelGridHeight = h / (autoZoomEndHour - autoZoomStartHour);
            } else {
                numGridMarks = ((24 - autoZoomStartHour) * GRID_MARKS) / gridMarks; //Grid Marks is in minutes, so have to convert to hours
                labelGridHeight = h / (24 - autoZoomStartHour);
            }
        } else {
            numGridMarks = MINUTES_IN_DAY / gridMarks; // 48 if Marks on half hour intervals
            labelGridHeight = h / 24; // number of hourly label boxes for each day
        }

        int gridHeight = h / numGridMarks; // height of each left column grid box

        cal.setTime(todayDate);
        int todayMonth = cal.get(Calendar.MONTH);
        int todayDay = cal.get(Calendar.DAY_OF_MONTH);
        int todayYear = cal.get(Calendar.YEAR);

        // Paint the calendar background
        g.setPaint(calendarBackground);
        g.fillRect(x, y, w, h);

        g.setPaint(boxOutline);

        //Draw Top and Bottom Outline setLine
        g.drawLine(x, y, w, y);
        g.drawLine(x, y + (gridHeight * numGridMarks), w, y + (gridHeight * numGridMarks));

        if (!autoZoom) {
            g.setPaint(nonWorkingHourBackground);
            //Draw non-working hour background before working hours
            g.fillRect(x, y + 1, w, (labelGridHeight * workingStartHour) - 1);

            //Draw non-working hour background after working hours

            g.fillRect(x, y + 1 + (labelGridHeight * workingEndHour), w,
                    labelGridHeight * (24 - workingEndHour));

        } else {
            //Draw non-working hour background before working hours
            g.setPaint(nonWorkingHourBackground);



            if (autoZoomEndHour != 0) {


                //Draw non-working hour background before working hours
                g.fillRect(x, y + 1, w,
                        (labelGridHeight * workingStartHour) - (labelGridHeight * autoZoomStartHour) - 1 );

                //Draw non-working hour background after working hours

                g.fillRect(x, y + 1 + (labelGridHeight * (workingEndHour - autoZoomStartHour)), w,
                        labelGridHeight * (autoZoomEndHour - workingEndHour));
            } else {


                g.fillRect(x, y + 1, w,
                        (labelGridHeight * workingStartHour) - (labelGridHeight * autoZoomStartHour) - 1 );

                //Draw non-working hour background after working hours

                g.fillRect(x, y + 1 + (labelGridHeight * (workingEndHour - autoZoomStartHour)), w,
                        labelGridHeight * (24 - workingEndHour));
            }
        }
  
        cal.set(year, month - 1, day, 0, 0, 0);

        // Highlight the column if the displayed day is today
        if (todayMonth == cal.get(Calendar.MONTH) &&
                todayDay == cal.get(Calendar.DAY_OF_MONTH) && todayYear == cal.get(Calendar.YEAR)) {
            // draw current day background
            g.setPaint(todayBackground);
            g.fillRect(startX + 1, y + 1, (boxWidth - 1), h - 1);
        }

        // Paint the column lines
        g.setPaint(boxOutline);
        g.drawLine(startX, y, startX, y + h); // 1st vertical line (between 1st and 2nd columns)
        g.drawLine(startX + boxWidth - 1, y, startX + boxWidth - 1, y + h);
        startX = x;
        startY = y + labelGridHeight; // Set to start at first horizontal box

        // Paint the hour text
        g.setPaint(hourForeground);
        g.setFont(hourFont);
        FontMetrics fm = g.getFontMetrics(hourFont);

        // Labels start one hour past the top edge, because each label sits against the line at the
        // end of its hour.
        cal.set(year, month - 1, day, autoZoom ? autoZoomStartHour + 1 : 1, 0, 0);
        String header;

        int tmpX;
        int tmpY;
        int numHours;

        if (autoZoom) {
            if (autoZoomEndHour != 0) {
                numHours = autoZoomEndHour - autoZoomStartHour ;
            } else {
                numHours = 24 - autoZoomStartHour ;
            }
        } else {
            numHours = 24 ;
        }


        // Draws numHours - 1 labels. The top and bottom edges get no label.
        for (int i = 1; i < numHours; i++) {

            header = "";
            if (!twentyFourHour) {

                // Calendar.HOUR is 0 for both midnight and noon. Within the shown labels, 0 is
                // taken as noon and replaced by the translated word.
                header = Integer.toString(cal.get(Calendar.HOUR)) + " " + amPm[cal.get(Calendar.AM_PM)];
                if (cal.get(Calendar.HOUR) == 0) {
                    header = getNoon();
                }
            } else {
                header = Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":00";
            }
            // Offset all the labels to right justify against the draw line
            tmpX = startX + firstColumnWidth - 8 - fm.stringWidth(header);
            tmpY = startY + fm.getHeight() - 10;
            g.drawString(header, tmpX, tmpY);
            // Reset start position to accommodate the text between each line
            startY += labelGridHeight;
            cal.add(Calendar.HOUR, 1); // advance to the next hour label
        }

        // Paint the horizontal lines
        startX = x + firstColumnWidth; // Set the any starting X location to be past the first column
        startY = y + gridHeight;
        // Full-strength lines on the hour, faded lines for the marks in between
        int interval = numGridMarks / numHours;
        int tmpInterval = interval;

        cal.set(year, month - 1, day, autoZoom ? autoZoomStartHour : 0, 0, 0);
        for (int i = 1; i <= numGridMarks; i++) {
            if (tmpInterval == i) {

                g.setPaint(boxOutline);
                tmpInterval += interval;
            } else {
                g.setPaint(new Color(boxOutline.getRed(), boxOutline.getGreen(), boxOutline.getBlue(), 125));
            }

            //Grid Marks - no marks on last horizontal grid line
            if (i < numGridMarks) {
                g.drawLine(startX, startY, w, startY);
            }

            // Records each grid cell with its time and pixel bounds. findTimeAt reads these, and
            // hoveredTime is compared against them here.
            PMIWeekView.TimeInfo timeInfo = new PMIWeekView.TimeInfo(cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), startX + 1, w, startY - gridHeight + 1, startY);
            allTimes.add(timeInfo);
            // hoveredTime holds a TimeInfo's string form, set in mouseMoved. The comparison is
            // left to TimeInfo.equals.
            if (timeInfo.equals(hoveredTime)) {
                g.setPaint(hoverBackground);
                // + 1 is to avoid having both box outline and background
                // + 1 is to avoid having both vertical line and background
                g.fillRect(timeInfo.getX1(), timeInfo.getY1(),
                        boxWidth - 2, gridHeight - 1);
                // -1 is to avoid having horizontal line and backgrounds
            }
            // The time advances by one grid mark per row, starting at the top of the visible
            // range.
            cal.add(Calendar.MINUTE, gridMarks);
            startY += gridHeight;
        }
    }

    /**
     * This method returns the cal variable for this class.
     *
     * @return cal
     */
    public Calendar getCal() {
        return cal;
    }

    /**
     * This method fills the calendar with sample events when placed in the designer.
     */
    @Override
    public void initialize() {
        List<String> cols = new ArrayList<String> ();
        cols.add("startDate");
        cols.add("endDate");
        cols.add("displayColor");
        cols.add("display");

        List<Class<?>> types = new ArrayList<Class<?>> ();
        types.add(Date.class);
        types.add(Date.class);
        types.add(String.class);
        types.add(String.class);

        // The data is indexed as [column][row]: four columns (start, end, color and text) and
        // three sample rows.
        Object[][] data = new Object[4][3];
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        data[0][0] = cal.getTime();
        cal.set(Calendar.HOUR_OF_DAY, 12);

        data[1][0] = cal.getTime();
        data[2][0] = "blue";
        data[3][0] = "Meeting";
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        data[0][1] = cal.getTime();
        cal.set(Calendar.HOUR_OF_DAY, 9);
        cal.set(Calendar.MINUTE, 30);
        data[1][1] = cal.getTime();
        data[2][1] = "red";
        data[3][1] = "Email Customer";
        cal.set(Calendar.HOUR_OF_DAY, 13);
        cal.set(Calendar.MINUTE, 0);
        data[0][2] = cal.getTime();
        cal.set(Calendar.HOUR_OF_DAY, 15);
        data[1][2] = cal.getTime();
        data[2][2] = "orange";
        data[3][2] = "Phone Call";

        setEvents(new BasicDataset(cols, types, data));
    }

    @Override
    protected void onStartup() {
        // The midnight timer runs only while the component is started, and onShutdown stops it.
        setupTimer();
    }

    @Override
    protected void onShutdown() {
        if (todayTimer != null) {
            todayTimer.stop();
        }
    }

    /**
     * This method sets the calendar if the environment's locale changes and initiates the calendar's UI.
     */
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // The AM/PM names and the header format are refreshed before the rebuild, so the next
        // paint uses the new locale.
        updateDateInfo(newLocale);
        initUI();
    }

    /**
     * This method loads the AM/PM names and the header date format for a locale.
     *
     * @param locale the locale chosen for calendar.
     */
    public void updateDateInfo(Locale locale) {
        amPm = PMICalendarUtils.getAmPmNames(locale);
        // A new header format is built for each locale change. It formats the weekday, month and
        // day shown in the header.
        headerFormat = new SimpleDateFormat(PMICalendarUtils.getWeekMonthDayFormat(locale, false, false));
    }
}

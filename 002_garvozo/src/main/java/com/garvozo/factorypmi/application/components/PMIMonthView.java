/*
 * Shows a month calendar: a painted header with the month title and weekday names above a 6 by 7
 * grid of day boxes. initUI throws away and rebuilds all 42 boxes from the events dataset whenever
 * the month, year, events, display mode, event font or locale change. Color and day font changes
 * only restyle the existing boxes through refreshUI. The panel keeps the selected day, selected
 * event and hovered box, resolves mouse events from a day box or one of its events to the owning
 * day, and publishes selectedDay, selectedEvent and hoveredDay as property changes. A timer
 * started at startup rebuilds the grid at each local midnight so that today's date moves.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.calendar.common.EventItem;
import com.garvozo.factorypmi.application.components.calendar.common.PMICalendarUtils;
import com.garvozo.factorypmi.application.components.calendar.monthview.BoxEvent;
import com.garvozo.factorypmi.application.components.calendar.monthview.DayBox;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Class to generate a Month View Calendar: a header with the month and year, a row of weekday names
 * and six weeks of day boxes, starting with the locale's first day of the week. In standard display
 * mode each day lists its events; in highlight mode days with events take the highlight
 * background.
 */
public class PMIMonthView extends AbstractVisionPanel implements MouseListener, DesignerInitializable,
        ActionListener, LocaleListener {
    /**
     * setDisplayMode accepts only these two values and ignores any others.
     */
    public static final int DISPLAY_STANDARD = 1;
    public static final int DISPLAY_HIGHLIGHT = 2;
    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;

    /** Today's date, refreshed at midnight */
    public Date todayDate = new Date();

    /**
     * Month is 1-based (January is 1), so every Calendar call on it subtracts 1.
     */
    int month;
    int year;
    Dataset events = null;
    int displayMode = DISPLAY_STANDARD;

    Color monthHeaderForeground = new Color(0, 0, 0);
    Color monthHeaderBackground = new Color(255, 255, 255);
    Color weekDaysForeground = new Color(0, 0, 0);
    Color weekDaysBackground = new Color(255, 255, 255);
    Color calendarBackground = new Color(255, 255, 255);
    Color todayBackground = new Color(228, 237, 248);
    Color selectedBackground = new Color(255, 228, 181);
    Color hoverBackground = new Color(252, 255, 219);
    Color highlightBackground = new Color(196, 220, 255);
    Color boxOutline = new Color(193, 193, 193);
    Color dayOfMonthForeground = new Color(0, 0, 0);
    Color dayOfMonthOtherForeground = new Color(160, 160, 160);
    Color itemSelBackground = new Color(200, 215, 240);

    Font headerFont = new Font("Dialog", Font.BOLD, 14);
    Font weekdayFont = new Font("Dialog", Font.PLAIN, 11);
    Font dayFont = new Font("Dialog", Font.PLAIN, 11);
    Font eventFont = new Font("Dialog", Font.PLAIN, 10);

    /**
     * The selected day survives rebuilds because initUI reselects the new box whose date equals
     * it. selectedEvent is -1 when nothing is selected.
     */
    Date selectedDay = null;
    Date hoveredDay = null;
    int selectedEvent = -1;

    /**
     * A single Calendar shared by getFirstDisplayedDay, setupTimer and the header painting; each
     * use clears or overwrites its fields, so whatever getCal returns can change on the next use.
     */
    private Calendar cal;
    private DayBox currentDay;
    private DayBox hoveredBox;
    private BoxEvent currentEvent;
    private SimpleDateFormat headerFormat;
    private String[] weekdayNames;

    private final HeaderPanel header = new HeaderPanel();
    private final JPanel grid = new JPanel(new GridLayout(WEEKS, DAYS_IN_WEEK));
    private Timer todayTimer;

    public PMIMonthView() {
        super(new BorderLayout());
        setPreferredSize(new Dimension(350, 300));
        // The calendar and the date formats must exist before initUI, because getFirstDisplayedDay
        // reads the calendar and the header paints with the formats.
        cal = Calendar.getInstance(getLocale());
        updateDateInfo(getLocale());
        cal.setTime(todayDate);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;

        grid.setOpaque(false);
        add(header, BorderLayout.NORTH);
        add(grid, BorderLayout.CENTER);
        addMouseListener(this);

        // Escape clears only the selected event, not the day. The binding is in the default input
        // map, so it fires only while the panel has focus, which mouseClicked requests.
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
        this.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
            public void actionPerformed(ActionEvent e) {
                setCurrentEvent(null);
            }
        });
        initUI();
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * The timer fires once per day, starting at the next local midnight; an existing timer is
     * stopped and restarted with a fresh delay. Example: at 22:30:15 the delay is 86400 - 79200 -
     * 1800 - 15 = 5385 seconds.
     */
    private void setupTimer() {
        int secondsInDay = 60 * 60 * 24;
        if (todayTimer == null) {
            todayTimer = new Timer(secondsInDay * 1000, this);
        } else {
            todayTimer.stop();
        }
        cal.setTimeInMillis(System.currentTimeMillis());
        int secondsTillTomorrow = secondsInDay - (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60)
                - (cal.get(Calendar.MINUTE) * 60) - cal.get(Calendar.SECOND);
        todayTimer.setInitialDelay(secondsTillTomorrow * 1000);
        todayTimer.start();
    }

    /**
     * Each midnight tick refreshes today's date and rebuilds the grid so the today highlight
     * moves.
     */
    public void actionPerformed(ActionEvent e) {
        todayDate = new Date();
        initUI();
    }

    /**
     * The first day shown: the start of the week holding the first of the month.
     */
    public Date getFirstDisplayedDay() {
        // clear drops leftover time fields, so the result falls at 00:00 of the first shown day.
        cal.clear();
        cal.set(year, month - 1, 1, 0, 0, 0);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // Steps back to the locale's first weekday. Sunday-first with the 1st on a Wednesday gives
        // (4 - 1 + 7) % 7 = 3 days back; Monday-first with the 1st on a Sunday gives (1 - 2 + 7) %
        // 7 = 6 days back.
        cal.add(Calendar.DAY_OF_MONTH, -((dow - cal.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK));
        return cal.getTime();
    }

    /**
     * Rebuilds the day boxes of the displayed month.
     */
    protected void initUI() {
        // The old boxes are discarded, so the hovered reference would point to a box that is no
        // longer shown.
        hoveredBox = null;
        grid.removeAll();
        Date first = getFirstDisplayedDay();
        Calendar dayCal = Calendar.getInstance(getLocale());
        dayCal.setTime(first);
        boolean currentFound = false;
        for (int row = 1; row <= WEEKS; row++) {
            for (int col = 1; col <= DAYS_IN_WEEK; col++) {
                Date date = dayCal.getTime();
                // Each box receives only the rows that EventItem picks for its date, asked with a
                // fresh Calendar in the current locale.
                Dataset dayEvents = EventItem.getEvents(Calendar.getInstance(getLocale()), events, date);
                DayBox box = new DayBox(this, date, row, col, dayEvents);
                // An exact Date match; setCurrentDay stores the box's own date, so a day selected
                // by clicking or by setSelectedDay matches the rebuilt box.
                if (selectedDay != null && selectedDay.equals(box.getDate())) {
                    currentDay = box;
                    box.setSelected(true);
                    currentFound = true;
                }
                grid.add(box);
                dayCal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        if (!currentFound) {
            currentDay = null;
        }
        // An event component that is no longer inside the grid belonged to a discarded box, so the
        // selection is cleared and selectedEvent fires -1.
        if (currentEvent != null && !SwingUtilities.isDescendingFrom(currentEvent, grid)) {
            setCurrentEvent(null);
        }
        revalidate();
        repaint();
    }

    /**
     * Updates the colors and fonts of the day boxes without rebuilding them.
     */
    protected void refreshUI() {
        for (Component c : grid.getComponents()) {
            if (c instanceof DayBox) {
                ((DayBox) c).refreshUI();
            }
        }
        repaint();
    }

    public List<DayBox> getDayBoxes() {
        // Boxes are returned in grid order, row by row, from the first displayed day.
        List<DayBox> ret = new ArrayList<DayBox>();
        for (Component c : grid.getComponents()) {
            if (c instanceof DayBox) {
                ret.add((DayBox) c);
            }
        }
        return ret;
    }

    // ---------------------------------------------------------------- data properties

    public Dataset getEvents() {
        return events;
    }

    public void setEvents(Dataset events) {
        Dataset oldDS = this.events;
        this.events = events;
        firePropertyChange("events", oldDS, events);
        initUI();
    }

    public int getMonth() {
        return month;
    }

    /**
     * Values that are equal to the current month or outside 1-12 are silently ignored. The event
     * selection is cleared, but the selected day is kept and reselected if the new grid shows it.
     */
    public void setMonth(int month) {
        int oldMonth = this.month;
        if (this.month != month && month >= 1 && month <= 12) {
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
        // Same rules as setMonth: only a different year above zero is applied.
        if (this.year != year && year > 0) {
            this.year = year;
            firePropertyChange("year", oldYear, year);
            setCurrentEvent(null);
            initUI();
        }
    }

    public Date getSelectedDay() {
        return selectedDay;
    }

    /**
     * Selects the displayed day holding the given date, or clears the selection for null.
     */
    public void setSelectedDay(Date selectedDay) {
        DayBox found = null;
        if (selectedDay != null) {
            Calendar c = Calendar.getInstance(getLocale());
            c.setTime(selectedDay);
            for (DayBox box : getDayBoxes()) {
                // Compares year, month and day fields, so any time within a shown day selects it;
                // a date outside the grid, or null, clears the selection through
                // setCurrentDay(null).
                if (box.getYear() == c.get(Calendar.YEAR) && box.getMonth() == c.get(Calendar.MONTH)
                        && box.getDay() == c.get(Calendar.DAY_OF_MONTH)) {
                    found = box;
                    break;
                }
            }
        }
        setCurrentDay(found);
    }

    public Date getHoveredDay() {
        return hoveredDay;
    }

    /**
     * Ignored; the hovered day follows the mouse.
     */
    public void setHoveredDay(Date hoveredDay) {
    }

    public int getSelectedEvent() {
        return selectedEvent;
    }

    /**
     * Selects the displayed event with the given id, or clears the selection for -1.
     */
    public void setSelectedEvent(int selectedEvent) {
        if (selectedEvent == -1) {
            setCurrentEvent(null);
            return;
        }
        // The first event component with that id wins; if none is shown, the current selection
        // stays as it is.
        for (DayBox box : getDayBoxes()) {
            for (Component c : box.getBoxPnl().getComponents()) {
                if (c instanceof BoxEvent && ((BoxEvent) c).getID() == selectedEvent) {
                    setCurrentEvent((BoxEvent) c);
                    return;
                }
            }
        }
    }

    /**
     * Publishes the id without touching any component; only setCurrentEvent calls this, after it
     * has updated the selection flags.
     */
    private void setSelectedEventOnly(int selectedEvent) {
        int old = this.selectedEvent;
        this.selectedEvent = selectedEvent;
        firePropertyChange("selectedEvent", old, selectedEvent);
    }

    public DayBox getCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(DayBox box) {
        // The previous box is deselected before the new one is marked. selectedDay then follows
        // the box, becoming null when the box is null.
        if (currentDay != null && currentDay != box) {
            currentDay.setSelected(false);
        }
        currentDay = box;
        if (box != null) {
            box.setSelected(true);
        }
        Date old = selectedDay;
        selectedDay = box == null ? null : box.getDate();
        firePropertyChange("selectedDay", old, selectedDay);
    }

    public BoxEvent getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(BoxEvent event) {
        // Returning early for the same event keeps the selection flags unchanged and fires no
        // property change.
        if (currentEvent == event) {
            return;
        }
        if (currentEvent != null) {
            currentEvent.setSelected(false);
        }
        currentEvent = event;
        if (event != null) {
            event.setSelected(true);
            setSelectedEventOnly(event.getID());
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

    // ---------------------------------------------------------------- appearance properties

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        // A rebuild is needed because the two modes give the boxes different contents.
        if (displayMode == DISPLAY_STANDARD || displayMode == DISPLAY_HIGHLIGHT) {
            this.displayMode = displayMode;
            initUI();
        }
    }

    public Font getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
        // The header's preferred height depends on both header fonts, so it must lay out again.
        header.revalidate();
        repaint();
    }

    public Font getWeekdayFont() {
        return weekdayFont;
    }

    public void setWeekdayFont(Font weekdayFont) {
        this.weekdayFont = weekdayFont;
        header.revalidate();
        repaint();
    }

    public Font getDayFont() {
        return dayFont;
    }

    public void setDayFont(Font dayFont) {
        this.dayFont = dayFont;
        refreshUI();
    }

    public Font getEventFont() {
        return eventFont;
    }

    public void setEventFont(Font eventFont) {
        this.eventFont = eventFont;
        // Event rows are built with the boxes, so a new event font needs a full rebuild rather
        // than refreshUI.
        initUI();
    }

    public Color getHighlightBackground() {
        return highlightBackground;
    }

    public void setHighlightBackground(Color highlightBackground) {
        this.highlightBackground = highlightBackground;
        refreshUI();
    }

    public Color getMonthHeaderForeground() {
        return monthHeaderForeground;
    }

    public void setMonthHeaderForeground(Color monthHeaderForeground) {
        this.monthHeaderForeground = monthHeaderForeground;
        // The header colors are read while painting, so a repaint is enough.
        repaint();
    }

    public Color getMonthHeaderBackground() {
        return monthHeaderBackground;
    }

    public void setMonthHeaderBackground(Color monthHeaderBackground) {
        this.monthHeaderBackground = monthHeaderBackground;
        repaint();
    }

    public Color getWeekDaysForeground() {
        return weekDaysForeground;
    }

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

    public Color getCalendarBackground() {
        return calendarBackground;
    }

    public void setCalendarBackground(Color calendarBackground) {
        this.calendarBackground = calendarBackground;
        refreshUI();
    }

    public Color getTodayBackground() {
        return todayBackground;
    }

    public void setTodayBackground(Color todayBackground) {
        this.todayBackground = todayBackground;
        refreshUI();
    }

    public Color getSelectedBackground() {
        return selectedBackground;
    }

    public void setSelectedBackground(Color selectedBackground) {
        this.selectedBackground = selectedBackground;
        refreshUI();
    }

    public Color getHoverBackground() {
        return hoverBackground;
    }

    public void setHoverBackground(Color hoverBackground) {
        this.hoverBackground = hoverBackground;
        refreshUI();
    }

    public Color getBoxOutline() {
        return boxOutline;
    }

    public void setBoxOutline(Color boxOutline) {
        this.boxOutline = boxOutline;
        refreshUI();
    }

    public Color getDayOfMonthForeground() {
        return dayOfMonthForeground;
    }

    public void setDayOfMonthForeground(Color dayOfMonthForeground) {
        this.dayOfMonthForeground = dayOfMonthForeground;
        refreshUI();
    }

    public Color getDayOfMonthOtherForeground() {
        return dayOfMonthOtherForeground;
    }

    public void setDayOfMonthOtherForeground(Color dayOfMonthOtherForeground) {
        this.dayOfMonthOtherForeground = dayOfMonthOtherForeground;
        refreshUI();
    }

    public Color getItemSelBackground() {
        return itemSelBackground;
    }

    public void setItemSelBackground(Color itemSelBackground) {
        this.itemSelBackground = itemSelBackground;
        refreshUI();
    }

    // ---------------------------------------------------------------- mouse

    private DayBox boxOf(Object source) {
        // Maps a mouse event source to its day: a box is itself, and an event maps to the box that
        // holds it.
        if (source instanceof DayBox) {
            return (DayBox) source;
        }
        if (source instanceof BoxEvent) {
            return ((BoxEvent) source).getParentBox();
        }
        return null;
    }

    public void mouseClicked(MouseEvent e) {
        requestFocusInWindow();
    }

    /**
     * The day is selected first, so pressing an event also selects its day; pressing empty day
     * space leaves the current event selected.
     */
    public void mousePressed(MouseEvent e) {
        Object src = e.getSource();
        DayBox box = boxOf(src);
        if (box != null) {
            setCurrentDay(box);
        }
        if (src instanceof BoxEvent) {
            setCurrentEvent((BoxEvent) src);
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        DayBox box = boxOf(e.getSource());
        // Entering an event inside the box that is already hovered changes nothing and fires no
        // hoveredDay change.
        if (box != null && box != hoveredBox) {
            if (hoveredBox != null) {
                hoveredBox.setHovered(false);
            }
            hoveredBox = box;
            box.setHovered(true);
            Date old = hoveredDay;
            hoveredDay = box.getDate();
            firePropertyChange("hoveredDay", old, hoveredDay);
        }
    }

    public void mouseExited(MouseEvent e) {
        Object src = e.getSource();
        DayBox box = boxOf(src);
        // Exits from anything other than the hovered box are ignored.
        if (box == null || box != hoveredBox) {
            return;
        }
        // Moving from a day onto one of its events is no exit from the day
        Point p = SwingUtilities.convertPoint((Component) src, e.getPoint(), box);
        // The exit point is tested in the box's coordinates, and the box stays hovered while the
        // pointer is still inside it.
        if (!box.contains(p)) {
            box.setHovered(false);
            hoveredBox = null;
            Date old = hoveredDay;
            hoveredDay = null;
            firePropertyChange("hoveredDay", old, null);
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Fills the calendar with sample events in the displayed month when placed in the designer.
     */
    @Override
    public void initialize() {
        // Builds column-major sample data, with data[column][row], so four rows of start, end,
        // color and text.
        List<String> cols = Arrays.asList("startDate", "endDate", "displayColor", "display");
        List<Class<?>> types = Arrays.<Class<?>>asList(Date.class, Date.class, String.class, String.class);
        // Each entry is {day of month, start hour, end hour} within the displayed month; for
        // example, {3, 8, 12} is an event on the 3rd from 08:00 to 12:00.
        int[][] spans = {{3, 8, 12}, {3, 13, 15}, {12, 9, 10}, {20, 14, 17}};
        String[] colors = {"blue", "red", "orange", "green"};
        String[] texts = {"Meeting", "Email Customer", "Phone Call", "Review"};
        Object[][] data = new Object[4][spans.length];
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < spans.length; i++) {
            c.clear();
            c.set(year, month - 1, spans[i][0], spans[i][1], 0, 0);
            data[0][i] = c.getTime();
            // Only the hour changes, so each sample event ends on the same day it starts.
            c.set(Calendar.HOUR_OF_DAY, spans[i][2]);
            data[1][i] = c.getTime();
            data[2][i] = colors[i];
            data[3][i] = texts[i];
        }
        setEvents(new BasicDataset(cols, types, data));
    }

    @Override
    protected void onStartup() {
        // Starts or restarts the midnight timer, with the delay measured from now.
        setupTimer();
    }

    @Override
    protected void onShutdown() {
        // Stopping keeps the timer from rebuilding a calendar that has shut down; the null check
        // covers a shutdown with no startup before it.
        if (todayTimer != null) {
            todayTimer.stop();
        }
    }

    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // A new Calendar brings the locale's first day of the week, which changes both the grid
        // start and the order of the weekday names.
        cal = Calendar.getInstance(newLocale);
        updateDateInfo(newLocale);
        initUI();
    }

    /**
     * Loads the month header format and the weekday names for a locale.
     */
    public void updateDateInfo(Locale locale) {
        // The header title format and the short weekday names both come from PMICalendarUtils for
        // the given locale.
        headerFormat = new SimpleDateFormat(PMICalendarUtils.getMonthYYYYFormat(locale, false), locale);
        weekdayNames = PMICalendarUtils.getShortWeekdayNames(locale);
    }

    /**
     * Paints the month and year, and below them the weekday names in the order of the grid.
     */
    private class HeaderPanel extends JComponent {
        @Override
        public Dimension getPreferredSize() {
            FontMetrics hf = getFontMetrics(headerFont);
            FontMetrics wf = getFontMetrics(weekdayFont);
            // The width is nominal because BorderLayout.NORTH stretches the header. The height
            // fits both text rows plus padding, and paintComponent gives the weekday row whatever
            // remains below the title band.
            return new Dimension(100, hf.getHeight() + wf.getHeight() + 10);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = getWidth();
            FontMetrics hf = g.getFontMetrics(headerFont);
            FontMetrics wf = g.getFontMetrics(weekdayFont);
            int headerHeight = hf.getHeight() + 4;

            g.setPaint(monthHeaderBackground);
            g.fillRect(0, 0, w, headerHeight);
            // Reuses the shared calendar to format the first of the displayed month as the title.
            cal.clear();
            cal.set(year, month - 1, 1);
            String title = headerFormat.format(cal.getTime());
            g.setPaint(monthHeaderForeground);
            g.setFont(headerFont);
            g.drawString(title, (w - hf.stringWidth(title)) / 2, 2 + hf.getAscent());

            int rowY = headerHeight;
            int rowH = getHeight() - headerHeight;
            g.setPaint(weekDaysBackground);
            g.fillRect(0, rowY, w, rowH);
            g.setFont(weekdayFont);
            g.setPaint(weekDaysForeground);
            // Integer column widths match the grid's seven equal columns closely but can leave a
            // few pixels at the right edge.
            int colW = w / DAYS_IN_WEEK;
            int firstDay = cal.getFirstDayOfWeek();
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                // weekdayNames starts with Sunday (Calendar.SUNDAY == 1)
                String name = weekdayNames[(firstDay - 1 + i) % DAYS_IN_WEEK];
                g.drawString(name, i * colW + (colW - wf.stringWidth(name)) / 2,
                        rowY + (rowH - wf.getHeight()) / 2 + wf.getAscent());
            }
            // A bottom rule in the box outline color separates the header from the grid.
            g.setPaint(boxOutline);
            g.drawLine(0, getHeight() - 1, w, getHeight() - 1);
        }
    }
}

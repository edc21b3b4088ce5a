package com.garvozo.factorypmi.application.components.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.TickUnits;

/**
 * A date axis whose tick labels follow the size of the automatically chosen tick unit (times for
 * units under a day, days and months above), written in the configured date and time styles. When
 * the visible range is shorter than a day the axis can show the date in its label, since the tick
 * labels then only show times.
 * <p>
 * Date styles: 0 Auto (the locale's), 1 MDY, 2 DMY, 3 YMD. Time styles: 15 Auto (the locale's), 16
 * 12 hour, 17 24 hour.
 */
public class AutoTickDisplayDateAxis extends DateAxis {

    public static final int DATE_STYLE_AUTO = 0;
    public static final int DATE_STYLE_MDY = 1;
    public static final int DATE_STYLE_DMY = 2;
    public static final int DATE_STYLE_YMD = 3;

    public static final int TIME_STYLE_AUTO = 15;
    public static final int TIME_STYLE_12 = 16;
    public static final int TIME_STYLE_24 = 17;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private int dateStyle = DATE_STYLE_AUTO;
    private int timeStyle = TIME_STYLE_AUTO;
    private boolean displayDayInTitle = true;
    private Locale displayLocale = Locale.getDefault();

    public AutoTickDisplayDateAxis() {
        this(null);
    }

    public AutoTickDisplayDateAxis(String label) {
        super(label);
        // Runs after this class's field initializers, so the tick units start from the default
        // styles and locale.
        rebuildTickUnits();
    }

    public int getDateStyle() {
        return dateStyle;
    }

    public void setDateStyle(int dateStyle) {
        this.dateStyle = dateStyle;
        rebuildTickUnits();
    }

    public int getTimeStyle() {
        return timeStyle;
    }

    public void setTimeStyle(int timeStyle) {
        this.timeStyle = timeStyle;
        rebuildTickUnits();
    }

    public boolean isDisplayDayInTitle() {
        return displayDayInTitle;
    }

    public void setDisplayDayInTitle(boolean displayDayInTitle) {
        this.displayDayInTitle = displayDayInTitle;
        // Only the label depends on this flag, so the tick units need no rebuild.
        fireChangeEvent();
    }

    public void localeChanged(Locale newLocale) {
        this.displayLocale = newLocale;
        rebuildTickUnits();
    }

    @Override
    public void setTimeZone(TimeZone zone) {
        super.setTimeZone(zone);
        // Every tick format carries the time zone, so they must all be rebuilt when it changes.
        rebuildTickUnits();
    }

    /**
     * The axis label, followed by the date (or the two dates) of the visible range when that
     * range is shorter than a day and the day is shown in the title.
     */
    @Override
    public String getLabel() {
        String label = super.getLabel();
        if (!displayDayInTitle) {
            return label;
        }
        Date lower = getMinimumDate();
        Date upper = getMaximumDate();
        // A range of a day or more already shows dates on its ticks, so the label stays plain.
        if (upper.getTime() - lower.getTime() >= DAY_MILLIS) {
            return label;
        }
        DateFormat f = createDateFormat(true);
        String day = f.format(lower);
        // A range under a day can still cross midnight; then the label shows both dates.
        if (!sameDay(lower, upper)) {
            day = day + " - " + f.format(upper);
        }
        // A null or empty label yields the date alone, without parentheses.
        return label == null || label.isEmpty() ? day : label + " (" + day + ")";
    }

    private boolean sameDay(Date a, Date b) {
        // Compared in the axis's time zone and locale, so "same day" matches the dates the label
        // shows.
        Calendar ca = Calendar.getInstance(getTimeZone(), displayLocale);
        Calendar cb = Calendar.getInstance(getTimeZone(), displayLocale);
        ca.setTime(a);
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The tick units the axis picks from, each with a label format suited to its size.
     */
    protected void rebuildTickUnits() {
        DateFormat millis = timeFormat(true, true);
        DateFormat seconds = timeFormat(true, false);
        DateFormat minutes = timeFormat(false, false);
        DateFormat days = createDateFormat(false);
        // Joins the day and minute patterns; pattern() falls back to a fixed pattern for formats
        // that are not SimpleDateFormat.
        DateFormat dayTime = new SimpleDateFormat(pattern(days) + " " + pattern(minutes), displayLocale);
        DateFormat months = new SimpleDateFormat("MMM yyyy", displayLocale);
        DateFormat years = new SimpleDateFormat("yyyy", displayLocale);
        // The time formats are created without the axis time zone, so it is set on every format
        // here.
        for (DateFormat f : new DateFormat[]{millis, seconds, minutes, days, dayTime, months, years}) {
            f.setTimeZone(getTimeZone());
        }

        // The axis picks from these by size: times below 12 hours, date and time at 12 hours, day
        // and month for days, month and year for months, then the year alone.
        TickUnits units = new TickUnits();
        for (int n : new int[]{1, 5, 10, 25, 50, 100, 250, 500}) {
            units.add(new DateTickUnit(DateTickUnitType.MILLISECOND, n, millis));
        }
        for (int n : new int[]{1, 5, 10, 30}) {
            units.add(new DateTickUnit(DateTickUnitType.SECOND, n, seconds));
        }
        for (int n : new int[]{1, 2, 5, 10, 15, 20, 30}) {
            units.add(new DateTickUnit(DateTickUnitType.MINUTE, n, minutes));
        }
        for (int n : new int[]{1, 2, 4, 6}) {
            units.add(new DateTickUnit(DateTickUnitType.HOUR, n, minutes));
        }
        // Ticks 12 hours apart fall on different days, so they show the date with the time.
        units.add(new DateTickUnit(DateTickUnitType.HOUR, 12, dayTime));
        for (int n : new int[]{1, 2, 7, 15}) {
            units.add(new DateTickUnit(DateTickUnitType.DAY, n, days));
        }
        for (int n : new int[]{1, 2, 3, 4, 6}) {
            units.add(new DateTickUnit(DateTickUnitType.MONTH, n, months));
        }
        for (int n : new int[]{1, 2, 5, 10, 25, 50, 100}) {
            units.add(new DateTickUnit(DateTickUnitType.YEAR, n, years));
        }
        setStandardTickUnits(units);
        fireChangeEvent();
    }

    /**
     * The date format of the date style; with a year when asked, else day and month only.
     */
    protected DateFormat createDateFormat(boolean withYear) {
        String p;
        switch (dateStyle) {
            case DATE_STYLE_MDY:
                // With the year for the axis label, day and month only for the tick labels.
                p = withYear ? "MM/dd/yyyy" : "MM/dd";
                break;
            case DATE_STYLE_DMY:
                p = withYear ? "dd/MM/yyyy" : "dd/MM";
                break;
            case DATE_STYLE_YMD:
                p = withYear ? "yyyy/MM/dd" : "MM/dd";
                break;
            default:
                // Auto uses the locale's medium date with the year, or abbreviated month and day
                // without it.
                DateFormat f = withYear ? DateFormat.getDateInstance(DateFormat.MEDIUM, displayLocale)
                        : new SimpleDateFormat("MMM d", displayLocale);
                f.setTimeZone(getTimeZone());
                return f;
        }
        SimpleDateFormat f = new SimpleDateFormat(p, displayLocale);
        f.setTimeZone(getTimeZone());
        return f;
    }

    private DateFormat timeFormat(boolean withSeconds, boolean withMillis) {
        String p;
        switch (timeStyle) {
            case TIME_STYLE_12:
                p = withMillis ? "h:mm:ss.SSS a" : withSeconds ? "h:mm:ss a" : "h:mm a";
                break;
            case TIME_STYLE_24:
                p = withMillis ? "HH:mm:ss.SSS" : withSeconds ? "HH:mm:ss" : "HH:mm";
                break;
            default:
                // Auto uses the locale's short time, or its medium time when seconds are wanted.
                DateFormat f = DateFormat.getTimeInstance(withSeconds ? DateFormat.MEDIUM : DateFormat.SHORT,
                        displayLocale);
                // Locale patterns carry no milliseconds, so ".SSS" is added after the seconds. A
                // pattern without "ss" stays unchanged, and a format that is not a
                // SimpleDateFormat shows no milliseconds.
                if (withMillis && f instanceof SimpleDateFormat) {
                    String base = ((SimpleDateFormat) f).toPattern();
                    return new SimpleDateFormat(base.replace("ss", "ss.SSS"), displayLocale);
                }
                return f;
        }
        return new SimpleDateFormat(p, displayLocale);
    }

    private String pattern(DateFormat f) {
        return f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : "MM/dd HH:mm";
    }
}

// Stand-in for the host platform: a schedule given by time ranges: one for all days, or one for
// weekdays (Monday to Friday) and one per other chosen day, or one per chosen day; optionally
// repeating on for some days or weeks and off for others from a starting date.
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.util.Timeline;

import java.util.Calendar;
import java.util.Date;

public class BasicScheduleModel extends AbstractScheduleModel {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_TIME = "8:00-17:00";

    private boolean allDays = true;
    private String allDayTime = DEFAULT_TIME;
    private boolean weekDays = false;
    private String weekDayTime = DEFAULT_TIME;
    /** Calendar.SUNDAY .. Calendar.SATURDAY at index 1..7 */
    private final boolean[] days = new boolean[8];
    private final String[] dayTimes = {null, DEFAULT_TIME, DEFAULT_TIME, DEFAULT_TIME, DEFAULT_TIME, DEFAULT_TIME,
        DEFAULT_TIME, DEFAULT_TIME};
    private ScheduleRepeatStyle repeat = ScheduleRepeatStyle.Off;
    private int repeatOn = 1;
    private int repeatOff = 1;
    private Date startingAt;

    public BasicScheduleModel() {
    }

    /** Takes every setting of the other schedule. */
    public void set(BasicScheduleModel o) {
        setNameQuiet(o.getName(), o.getDescription(), o.isObserveHolidays());
        allDays = o.allDays;
        allDayTime = o.allDayTime;
        weekDays = o.weekDays;
        weekDayTime = o.weekDayTime;
        System.arraycopy(o.days, 0, days, 0, days.length);
        System.arraycopy(o.dayTimes, 0, dayTimes, 0, dayTimes.length);
        repeat = o.repeat;
        repeatOn = o.repeatOn;
        repeatOff = o.repeatOff;
        startingAt = o.startingAt;
        update();
    }

    private void setNameQuiet(String name, String description, boolean observe) {
        super.setName(name);
        super.setDescription(description);
        super.setObserveHolidays(observe);
    }

    public boolean isAllDays() {
        return allDays;
    }

    public void setAllDays(boolean allDays) {
        this.allDays = allDays;
        update();
    }

    public String getAllDayTime() {
        return allDayTime;
    }

    public void setAllDayTime(String allDayTime) {
        this.allDayTime = allDayTime;
        update();
    }

    public boolean isWeekDays() {
        return weekDays;
    }

    public void setWeekDays(boolean weekDays) {
        this.weekDays = weekDays;
        update();
    }

    public String getWeekDayTime() {
        return weekDayTime;
    }

    public void setWeekDayTime(String weekDayTime) {
        this.weekDayTime = weekDayTime;
        update();
    }

    /** Whether single days are chosen (neither all days nor weekdays). */
    public boolean isUseDays() {
        return !allDays;
    }

    public boolean isDay(int calendarDay) {
        return days[calendarDay];
    }

    public void setDay(int calendarDay, boolean on) {
        days[calendarDay] = on;
        update();
    }

    public String getDayTime(int calendarDay) {
        return dayTimes[calendarDay];
    }

    public void setDayTime(int calendarDay, String time) {
        dayTimes[calendarDay] = time;
        update();
    }

    public boolean isMonday() { return isDay(Calendar.MONDAY); }
    public void setMonday(boolean b) { setDay(Calendar.MONDAY, b); }
    public String getMondayTime() { return getDayTime(Calendar.MONDAY); }
    public void setMondayTime(String t) { setDayTime(Calendar.MONDAY, t); }
    public boolean isTuesday() { return isDay(Calendar.TUESDAY); }
    public void setTuesday(boolean b) { setDay(Calendar.TUESDAY, b); }
    public String getTuesdayTime() { return getDayTime(Calendar.TUESDAY); }
    public void setTuesdayTime(String t) { setDayTime(Calendar.TUESDAY, t); }
    public boolean isWednesday() { return isDay(Calendar.WEDNESDAY); }
    public void setWednesday(boolean b) { setDay(Calendar.WEDNESDAY, b); }
    public String getWednesdayTime() { return getDayTime(Calendar.WEDNESDAY); }
    public void setWednesdayTime(String t) { setDayTime(Calendar.WEDNESDAY, t); }
    public boolean isThursday() { return isDay(Calendar.THURSDAY); }
    public void setThursday(boolean b) { setDay(Calendar.THURSDAY, b); }
    public String getThursdayTime() { return getDayTime(Calendar.THURSDAY); }
    public void setThursdayTime(String t) { setDayTime(Calendar.THURSDAY, t); }
    public boolean isFriday() { return isDay(Calendar.FRIDAY); }
    public void setFriday(boolean b) { setDay(Calendar.FRIDAY, b); }
    public String getFridayTime() { return getDayTime(Calendar.FRIDAY); }
    public void setFridayTime(String t) { setDayTime(Calendar.FRIDAY, t); }
    public boolean isSaturday() { return isDay(Calendar.SATURDAY); }
    public void setSaturday(boolean b) { setDay(Calendar.SATURDAY, b); }
    public String getSaturdayTime() { return getDayTime(Calendar.SATURDAY); }
    public void setSaturdayTime(String t) { setDayTime(Calendar.SATURDAY, t); }
    public boolean isSunday() { return isDay(Calendar.SUNDAY); }
    public void setSunday(boolean b) { setDay(Calendar.SUNDAY, b); }
    public String getSundayTime() { return getDayTime(Calendar.SUNDAY); }
    public void setSundayTime(String t) { setDayTime(Calendar.SUNDAY, t); }

    public ScheduleRepeatStyle getRepeat() {
        return repeat;
    }

    public void setRepeat(ScheduleRepeatStyle repeat) {
        this.repeat = repeat == null ? ScheduleRepeatStyle.Off : repeat;
        update();
    }

    public boolean isRepeating() {
        return repeat != ScheduleRepeatStyle.Off;
    }

    public int getRepeatOn() {
        return repeatOn;
    }

    public void setRepeatOn(int repeatOn) {
        this.repeatOn = repeatOn;
        update();
    }

    public int getRepeatOff() {
        return repeatOff;
    }

    public void setRepeatOff(int repeatOff) {
        this.repeatOff = repeatOff;
        update();
    }

    public Date getStartingAt() {
        return startingAt;
    }

    public void setStartingAt(Date startingAt) {
        this.startingAt = startingAt;
        update();
    }

    /** Whether the repeat cycle is in an "on" period on the calendar's day. */
    private boolean inOnPeriod(Calendar day) {
        if (!isRepeating() || startingAt == null) {
            return true;
        }
        Calendar start = (Calendar) day.clone();
        start.setTime(startingAt);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar d = (Calendar) day.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        if (d.before(start)) {
            return false;
        }
        long daysSince = Math.round((d.getTimeInMillis() - start.getTimeInMillis()) / 86400000d);
        long unit = repeat == ScheduleRepeatStyle.Weekly ? 7 : 1;
        long cycle = (repeatOn + repeatOff) * unit;
        return cycle <= 0 || (daysSince % cycle) < repeatOn * unit;
    }

    @Override
    public Timeline getScheduleForDay(Calendar day) throws Exception {
        if (!inOnPeriod(day)) {
            return null;
        }
        int dow = day.get(Calendar.DAY_OF_WEEK);
        String time;
        if (allDays) {
            time = allDayTime;
        } else if (weekDays && dow >= Calendar.MONDAY && dow <= Calendar.FRIDAY) {
            time = weekDayTime;
        } else if (days[dow]) {
            time = dayTimes[dow];
        } else {
            return null;
        }
        return Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(time);
    }
}

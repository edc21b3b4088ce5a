// Stand-in for the host platform: a named schedule of when users are available, given as the
// time-of-day timeline of each day.
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.util.Timeline;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.util.Calendar;
import java.util.Objects;

public abstract class AbstractScheduleModel extends DefaultBindableModel {
    private static final long serialVersionUID = 1L;

    private String name = "";
    private String description = "";
    private boolean observeHolidays = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        update();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        update();
    }

    public boolean isObserveHolidays() {
        return observeHolidays;
    }

    public void setObserveHolidays(boolean observeHolidays) {
        this.observeHolidays = observeHolidays;
        update();
    }

    /** When the schedule is available on the calendar's day; null for not at all. */
    public abstract Timeline getScheduleForDay(Calendar day) throws Exception;

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(name, ((AbstractScheduleModel) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

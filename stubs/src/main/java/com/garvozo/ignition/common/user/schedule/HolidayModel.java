// Stand-in for the host platform: a holiday: a name and a date, which may repeat every year.
// Holidays sort by date.
package com.garvozo.ignition.common.user.schedule;

import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.util.Date;
import java.util.Objects;

public class HolidayModel extends DefaultBindableModel implements Comparable<HolidayModel> {
    private static final long serialVersionUID = 1L;

    private String name;
    private Date date;
    private boolean repeatAnually;

    public HolidayModel(String name, Date date, boolean repeatAnually) {
        this.name = name;
        this.date = date;
        this.repeatAnually = repeatAnually;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        update();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        update();
    }

    public boolean isRepeatAnually() {
        return repeatAnually;
    }

    public void setRepeatAnually(boolean repeatAnually) {
        this.repeatAnually = repeatAnually;
        update();
    }

    /** Takes the other holiday's values. */
    public void set(HolidayModel other) {
        this.name = other.name;
        this.date = other.date;
        this.repeatAnually = other.repeatAnually;
        update();
    }

    public HolidayModel copy() {
        return new HolidayModel(name, date, repeatAnually);
    }

    @Override
    public int compareTo(HolidayModel o) {
        if (date == null || o.date == null) {
            return date == o.date ? 0 : date == null ? -1 : 1;
        }
        return date.compareTo(o.date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HolidayModel && Objects.equals(name, ((HolidayModel) o).name)
            && Objects.equals(date, ((HolidayModel) o).date) && repeatAnually == ((HolidayModel) o).repeatAnually;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, date);
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the host platform: a schedule made of other schedules, available whenever any of
// them is.
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CompositeScheduleModel extends AbstractScheduleModel {
    private static final long serialVersionUID = 1L;

    private final List<AbstractScheduleModel> schedules = new ArrayList<>();

    public CompositeScheduleModel() {
    }

    public CompositeScheduleModel(String name, List<? extends AbstractScheduleModel> schedules) {
        setName(name);
        this.schedules.addAll(schedules);
    }

    public List<AbstractScheduleModel> getSchedules() {
        return schedules;
    }

    @Override
    public Timeline getScheduleForDay(Calendar day) throws Exception {
        Timeline ret = null;
        for (AbstractScheduleModel s : schedules) {
            Timeline t = s.getScheduleForDay((Calendar) day.clone());
            if (t != null) {
                if (ret == null) {
                    ret = new Timeline();
                }
                for (TimelineList.TimeSegment seg : t.getSegments()) {
                    ret.add(seg);
                }
            }
        }
        return ret;
    }
}

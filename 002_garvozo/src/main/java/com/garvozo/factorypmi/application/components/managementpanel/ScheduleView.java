/*
 * Week view that turns a schedule model's timeline for a day into "Available" event items.
 * findEventsForDay sets the shared Calendar to the day, gets that day's timeline from the
 * subclass's model through getScheduleForDay, and offsets each segment's millisecond bounds from
 * the day. A failure is logged at debug level and returns the items built so far. Mouse presses
 * and clicks do nothing, and updateSchedule rebuilds the view through initUI.
 */
package com.garvozo.factorypmi.application.components.managementpanel;

import com.garvozo.factorypmi.application.components.PMIWeekView;
import com.garvozo.factorypmi.application.components.calendar.common.EventItem;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class ScheduleView extends PMIWeekView
{
    protected LoggerEx log;
    protected Calendar cal = Calendar.getInstance();
    protected Timeline.TimelineParser parser = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);

    private Color scheduleColor = new Color(143, 245, 130); // pale green
    private Color adjAvailable = new Color(27, 189, 6); // green
    private Color adjUnavailable = new Color(222, 64, 64); // Soft Red
    private Color holiday = new Color(178, 34, 34); // firebrick

    protected ScheduleView(LoggerEx log)
    {
        this.log = log;
        setPreferredSize(new Dimension(500, 430));
    }

    protected abstract AbstractScheduleModel getModel();

    protected List<EventItem> findEventsForDay(Date day)
    {
        // The calendar must hold the day before getScheduleForDay runs, because the model reads
        // it.
        cal.setTime(day);
        List<EventItem> items = new ArrayList<EventItem>();

        try
        {
            Timeline timeline = getScheduleForDay();

            if (timeline != null)
            {
                List<TimelineList.TimeSegment> segments = timeline.getSegments();

                for (TimelineList.TimeSegment segment : segments)
                {
                    // The calendar is reset for each bound because add changes it. For a day at
                    // midnight, a segment from 28,800,000 to 61,200,000 ms gives 08:00:00.000 to
                    // 16:59:59.999; subtracting 1 keeps an end of 86,400,000 on the same day.
                    cal.setTime(day);
                    cal.add(Calendar.MILLISECOND, (int) segment.getStart());
                    Date start = cal.getTime();
                    cal.setTime(day);
                    cal.add(Calendar.MILLISECOND, (int)segment.getEnd()-1);
                    Date end = cal.getTime();
                    items.add(createScheduleEvent(start, end));
                }
            }
        }
        catch (Exception ex)
        {
            // just an unparseable schedule.
            log.debug("Unable to parse schedule.", ex);
        }

        return items;
    }

    /**
     * Uses id 0 and the current available color, so setAdjAvailable affects only events created
     * after it.
     */
    protected EventItem createScheduleEvent(Date start, Date end)
    {
        return new EventItem(0, start, end, "Available", getAdjAvailableColor());
    }

    public void mousePressed(MouseEvent e)
    { // no-op
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void updateSchedule()
    {
        initUI();
    }

    /**
     * Reads the shared calendar set by the caller; with no model it returns null, which leaves
     * findEventsForDay's list empty.
     */
    Timeline getScheduleForDay() throws Exception
    {
        AbstractScheduleModel model = getModel();
        if (model == null)
        {
            return null;
        }
        return model.getScheduleForDay(cal);
    }

    public void setAdjAvailable(Color color)
    {
        adjAvailable = color;
    }

    public Color getAdjAvailableColor()
    {
        return adjAvailable;
    }

    public Color getAdjUnavailableColor()
    {
        return adjUnavailable;
    }

    public Color getHolidayColor()
    {
        return holiday;
    }
}

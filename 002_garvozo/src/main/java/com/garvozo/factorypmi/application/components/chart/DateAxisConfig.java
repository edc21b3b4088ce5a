/*
 * Builds and configures a JFreeChart date axis from editable settings: a date range, a date style,
 * a time style and whether the day shows in the title. createAxis makes an AutoTickDisplayDateAxis
 * and passes it through configureAxis, which applies the inherited value-axis settings first.
 * createCopy builds a fresh config, and copyInto moves each field over after the superclass
 * fields. initProperties registers the same fields as editable properties and offers the style
 * codes as named choices.
 */
package com.garvozo.factorypmi.application.components.chart;

import java.util.Date;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.DateAxis;

public class DateAxisConfig extends ValueAxisConfig
{
  protected Date maximumDate = new Date();
  /**
   * Initializers run per instance, so a new config spans the 30 days (2,592,000,000 ms) before its
   * creation up to the moment it was created.
   */
  protected Date minimumDate = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30);
  /**
   * 0 here and 15 for timeStyle are the codes listed as "Auto" in initProperties.
   */
  protected int dateStyle = 0;
  protected int timeStyle = 15;
  protected boolean displayDayInTitle = true;

  @Override
  public Axis createAxis()
  {
    DateAxis axis = new AutoTickDisplayDateAxis();
    configureAxis(axis);
    return axis;
  }

  @Override
  public AxisConfig createCopy()
  {
    DateAxisConfig copy = new DateAxisConfig();
    copyInto(copy);
    return copy;
  }

  @Override
  protected void copyInto(AxisConfig target)
  {
    super.copyInto(target);
    // The target must be a DateAxisConfig or the cast throws; the Date objects are passed by
    // reference, not cloned.
    DateAxisConfig da = (DateAxisConfig) target;
    da.setMinimumDate(minimumDate);
    da.setMaximumDate(maximumDate);
    da.setDateStyle(dateStyle);
    da.setTimeStyle(timeStyle);
    da.setDisplayDayInTitle(displayDayInTitle);
  }

  @Override
  protected void configureAxis(Axis axis)
  {
    super.configureAxis(axis);
    // Only axes made by createAxis are of this subclass; a plain DateAxis here throws
    // ClassCastException.
    AutoTickDisplayDateAxis da = (AutoTickDisplayDateAxis) axis;
    // In JFreeChart min and max range is ignored when range is
    // automatically calculated
    if (!autoRange)
    {
      da.setMinimumDate(minimumDate);
      da.setMaximumDate(maximumDate);
    }
    da.setDateStyle(dateStyle);
    da.setTimeStyle(timeStyle);
    da.setDisplayDayInTitle(displayDayInTitle);
  }

  @Override
  protected void initProperties()
  {
    super.initProperties();
    // Each int code is paired with the label at the same index, so 2 shows as "DMY".
    addEnumProp("dateStyle", "Date Style", "The style of the date displayed on the axis", this, 
                new int[]{0, 1, 2, 3},
                new String[]{"Auto", "MDY", "DMY", "YMD"});
    addEnumProp("timeStyle", "Time Style", "The style of the time displayed on the axis", this,
                new int[]{15, 16, 17},
                new String[]{"Auto", "12 HR", "24 HR"});
    addProp("maximumDate", "Max Date", this);
    addProp("minimumDate", "Min Date", this);
    addProp("displayDayInTitle", "Display Date In Title", "If true, the date will be displayed in the title when the range is zoomed into the hour range.", this);
  }

  public Date getMaximumDate()
  {
    return maximumDate;
  }

  public Date getMinimumDate()
  {
    return minimumDate;
  }

  public void setMaximumDate(Date date)
  {
    this.maximumDate = date;
  }

  public void setMinimumDate(Date date)
  {
    this.minimumDate = date;
  }

  public int getDateStyle()
  {
    return dateStyle;
  }

  public void setDateStyle(int dateStyle)
  {
    this.dateStyle = dateStyle;
  }

  public int getTimeStyle()
  {
    return timeStyle;
  }

  public void setTimeStyle(int timeStyle)
  {
    this.timeStyle = timeStyle;
  }
  public boolean isDisplayDayInTitle()
  {
    return displayDayInTitle;
  }

  public void setDisplayDayInTitle(boolean displayDayInTitle)
  {
    this.displayDayInTitle = displayDayInTitle;
  }
}

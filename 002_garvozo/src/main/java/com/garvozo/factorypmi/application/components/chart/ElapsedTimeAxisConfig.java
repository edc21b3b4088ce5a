/*
 * Builds and configures an ElapsedTimeAxis from editable settings for zero handling in the auto
 * range, tick spacing and a display format. createAxis constructs the axis and hands it to
 * configureAxis, which applies the inherited value-axis settings before these. createCopy and
 * copyInto clone the settings field by field, and initProperties exposes them as editable
 * properties.
 */
package com.garvozo.factorypmi.application.components.chart;

import com.garvozo.factorypmi.application.components.chart.runtime.ElapsedTimeAxis;

import org.jfree.chart.axis.Axis;

public class ElapsedTimeAxisConfig extends ValueAxisConfig
{
  protected boolean autoRangeIncludesZero = true;
  protected boolean autoRangeStickyZero = true;
  /**
   * Tick spacing in milliseconds, as the property label states; 1000 gives one tick per second.
   */
  protected int tickSize = 1000;
  /**
   * The default pattern shows hours, minutes, seconds and milliseconds.
   */
  protected String format = "H:mm:ss:SSS";

  @Override
  public Axis createAxis()
  {
    Axis axis = new ElapsedTimeAxis();
    configureAxis(axis);
    return axis;
  }

  @Override
  public AxisConfig createCopy()
  {
    ElapsedTimeAxisConfig copy = new ElapsedTimeAxisConfig();
    copyInto(copy);
    return copy;
  }

  @Override
  protected void copyInto(AxisConfig target)
  {
    super.copyInto(target);
    // The cast requires the target to be an ElapsedTimeAxisConfig, which createCopy here supplies.
    ElapsedTimeAxisConfig other = (ElapsedTimeAxisConfig) target;
    other.setAutoRangeIncludesZero(autoRangeIncludesZero);
    other.setAutoRangeStickyZero(autoRangeStickyZero);
    other.setTickSize(tickSize);
    other.setFormat(format);
  }

  @Override
  protected void configureAxis(Axis axis)
  {
    super.configureAxis(axis);
    // Fails with ClassCastException for any axis not made by this class's createAxis.
    ElapsedTimeAxis elapsedAxis = (ElapsedTimeAxis) axis;
    elapsedAxis.setAutoRangeIncludesZero(autoRangeIncludesZero);
    elapsedAxis.setAutoRangeStickyZero(autoRangeStickyZero);
    elapsedAxis.setTickSize(tickSize);
    elapsedAxis.setFormat(format);
  }

  @Override
  protected void initProperties()
  {
    super.initProperties();
    addProp("autoRangeIncludesZero", "Auto Range Includes Zero?", this);
    addProp("autoRangeStickyZero", "Auto Range Sticky Zero?", this);
    addProp("tickSize", "Tick Size (ms)", this);
    addProp("format", "Format String", this);
  }

  public boolean isAutoRangeIncludesZero()
  {
    return autoRangeIncludesZero;
  }

  public boolean isAutoRangeStickyZero()
  {
    return autoRangeStickyZero;
  }

  public void setAutoRangeIncludesZero(boolean b)
  {
    autoRangeIncludesZero = b;
  }

  public void setAutoRangeStickyZero(boolean b)
  {
    autoRangeStickyZero = b;
  }
  
  public void setTickSize(int tickSize)
  {
    this.tickSize = tickSize;
  }
  
  public int getTickSize()
  {
    return tickSize;
  }
  
  public void setFormat(String format)
  {
    this.format = format;
  }
  
  public String getFormat()
  {
    return format;
  }
}

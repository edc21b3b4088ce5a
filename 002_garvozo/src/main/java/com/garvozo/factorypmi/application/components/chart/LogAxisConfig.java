/*
 * Configures a JFreeChart logarithmic axis, reusing NumberAxisConfig for the inherited number-axis
 * settings and adding two tick-label style flags. configureAxis sets those flags after the
 * superclass settings, and initProperties adds them to the inherited editable properties.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.LogarithmicAxis;

public class LogAxisConfig extends NumberAxisConfig
{
  protected boolean expTickLabelsFlag = false;
  protected boolean log10TickLabelsFlag = false;

  @Override
  public Axis createAxis()
  {
    // The axis starts with no label.
    Axis axis = new LogarithmicAxis(null);
    configureAxis(axis);
    return axis;
  }

  @Override
  public AxisConfig createCopy()
  {
    LogAxisConfig copy = new LogAxisConfig();
    copyInto(copy);
    return copy;
  }

  @Override
  protected void copyInto(AxisConfig target)
  {
    super.copyInto(target);
    LogAxisConfig logAxis = (LogAxisConfig) target;
    logAxis.setExpTickLabelsFlag(expTickLabelsFlag);
    logAxis.setLog10TickLabelsFlag(log10TickLabelsFlag);
  }

  @Override
  protected void configureAxis(Axis axis)
  {
    // The superclass casts to NumberAxis, which LogarithmicAxis extends, so the shared number
    // settings apply here too.
    super.configureAxis(axis);
    LogarithmicAxis logAxis = (LogarithmicAxis) axis;
    logAxis.setExpTickLabelsFlag(expTickLabelsFlag);
    logAxis.setLog10TickLabelsFlag(log10TickLabelsFlag);
    // Turned off so the axis adjusts for values at or below zero instead of throwing.
    logAxis.setStrictValuesFlag(false);
  }

  @Override
  protected void initProperties()
  {
    super.initProperties();
    addProp("expTickLabelsFlag", "\"1e#\"-style tick labels.", this);
    addProp("log10TickLabelsFlag", "\"10^n\"-style tick labels.", this);
  }

  public boolean isExpTickLabelsFlag()
  {
    return expTickLabelsFlag;
  }

  public void setExpTickLabelsFlag(boolean expTickLabelsFlag)
  {
    this.expTickLabelsFlag = expTickLabelsFlag;
  }

  public boolean isLog10TickLabelsFlag()
  {
    return log10TickLabelsFlag;
  }

  public void setLog10TickLabelsFlag(boolean log10TickLabelsFlag)
  {
    this.log10TickLabelsFlag = log10TickLabelsFlag;
  }
}

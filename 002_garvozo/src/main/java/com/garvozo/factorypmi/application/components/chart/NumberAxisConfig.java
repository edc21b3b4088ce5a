/*
 * Builds and configures a JFreeChart NumberAxis from editable settings: whether the auto range
 * includes zero and sticks to it, plus an optional DecimalFormat pattern for tick labels.
 * createAxis constructs the axis and runs configureAxis, which applies the inherited value-axis
 * settings first. createCopy and copyInto copy the fields, and initProperties exposes them.
 * LogAxisConfig builds on this class, so changes here reach log axes too.
 */
package com.garvozo.factorypmi.application.components.chart;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.NumberAxis;

public class NumberAxisConfig extends ValueAxisConfig
{
  protected boolean autoRangeIncludesZero = true;
  protected boolean autoRangeStickyZero = true;
  /**
   * Empty means the axis keeps its default tick-label format.
   */
  protected String numberFormatOverride = "";

  @Override
  public Axis createAxis()
  {
    Axis axis = new NumberAxis();
    configureAxis(axis);
    return axis;
  }

  @Override
  public AxisConfig createCopy()
  {
    NumberAxisConfig copy = new NumberAxisConfig();
    copyInto(copy);
    return copy;
  }

  @Override
  protected void copyInto(AxisConfig target)
  {
    super.copyInto(target);
    NumberAxisConfig other = (NumberAxisConfig) target;
    other.setAutoRangeIncludesZero(autoRangeIncludesZero);
    other.setAutoRangeStickyZero(autoRangeStickyZero);
    other.setNumberFormatOverride(numberFormatOverride);
  }

  @Override
  protected void configureAxis(Axis axis)
  {
    super.configureAxis(axis);
    NumberAxis numberAxis = (NumberAxis) axis;
    numberAxis.setAutoRangeIncludesZero(autoRangeIncludesZero);
    numberAxis.setAutoRangeStickyZero(autoRangeStickyZero);
    // isNotBlank skips null, empty and whitespace-only patterns.
    if (StringUtils.isNotBlank(numberFormatOverride))
    {
      try
      {
        // A pattern such as "0.00" labels 3.14159 as 3.14. An invalid pattern makes DecimalFormat
        // throw, which is caught below, so the axis is still returned with its default format.
        NumberFormat nf = new DecimalFormat(numberFormatOverride);
        numberAxis.setNumberFormatOverride(nf);
      }
      catch (IllegalArgumentException ex)
      {
        System.err.println("Number Format \"" + numberFormatOverride + "\" is invalid.");
      }
    }
  }

  @Override
  protected void initProperties()
  {
    super.initProperties();
    addProp("autoRangeIncludesZero", "Auto Range Includes Zero?", this);
    addProp("autoRangeStickyZero", "Auto Range Sticky Zero?", this);
    addProp("numberFormatOverride", "Number Format Override", this);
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

  public String getNumberFormatOverride()
  {
    return numberFormatOverride;
  }

  public void setNumberFormatOverride(String numberFormatOverride)
  {
    this.numberFormatOverride = numberFormatOverride;
  }
}

/*
 * Stores a chart data set's display settings on top of a dynamic property descriptor: whether it
 * is drawn, its axis names, a subplot number of at least 1, a renderer config and the names of
 * series switched off. The copy constructors carry the inherited descriptor fields across through
 * their setters, and the one taking a DataSetDescriptor also carries the chart settings. Series
 * visibility is read and written by name through isSeriesEnabled and setSeriesEnabled, which share
 * the lazily created disabledSeries set.
 */
package com.garvozo.factorypmi.application.components.chart;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;

import java.util.HashSet;

public class DataSetDescriptor extends DynamicPropertyDescriptor
{
  boolean enabled = true;
  String xAxisName;
  String yAxisName;
  int subplotNumber = 1;
  RendererConfig renderer = new StandardXYItemRendererConfig();
  /**
   * Null until a series is first disabled, and null means every series is enabled.
   */
  HashSet<String> disabledSeries;

  public DataSetDescriptor()
  {

  }

  /**
   * Only this constructor fills in default axis names; the others leave them null unless they copy
   * them.
   */
  public DataSetDescriptor(DynamicPropertyDescriptor copy)
  {
    xAxisName = "Default X Axis";
    yAxisName = "Default Y Axis";
    setName(copy.getName());
    setShortDescription(copy.getShortDescription());
    setExpert(copy.isExpert());
    setPreferred(copy.isPreferred());
    setHidden(copy.isHidden());
    setPropertyType(copy.getPropertyType());
    setValue(copy.getValue());
  }
  
  public DataSetDescriptor(DataSetDescriptor copy)
  {
    xAxisName = copy.getXAxisName();
    yAxisName = copy.getYAxisName();
    setName(copy.getName());
    setShortDescription(copy.getShortDescription());
    setExpert(copy.isExpert());
    setPreferred(copy.isPreferred());
    setHidden(copy.isHidden());
    setPropertyType(copy.getPropertyType());
    setValue(copy.getValue());
    setSubplotNumber(copy.getSubplotNumber());
    setEnabled(copy.isEnabled());
    // The renderer and the disabled-series set are assigned by reference, so the copy and its
    // source share them and a series toggled on one shows on the other.
    setRenderer(copy.getRenderer());
    setDisabledSeries(copy.getDisabledSeries());
  }

  public DataSetDescriptor(String name, String desc, Class propType, Object value)
  {
    super(name, desc, propType, value);
  }

  public boolean isSeriesEnabled(String series)
  {
    return disabledSeries == null || !disabledSeries.contains(series);
  }

  /**
   * Enabling when no set exists does nothing. Example: disabling "A" creates the set {"A"}, and
   * enabling "A" again removes it, leaving an empty, non-null set.
   */
  public void setSeriesEnabled(String series, boolean enable)
  {

    if (disabledSeries != null && enable)
    {
      disabledSeries.remove(series);
    }
    else if(!enable)
    {
      if(disabledSeries == null)
      {
        disabledSeries = new HashSet<String>(5);
      }
      disabledSeries.add(series);
    }
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getXAxisName()
  {
    return xAxisName;
  }

  public String getYAxisName()
  {
    return yAxisName;
  }

  public void setXAxisName(String name)
  {
    xAxisName = name;
  }
  
  public void setYAxisName(String name)
  {
    yAxisName = name;
  }
  
  public int getSubplotNumber()
  {
    return subplotNumber;
  }
  
  /**
   * Values below 1 throw and leave the current number unchanged.
   */
  public void setSubplotNumber(int number)
  {
    if(number >= 1)
    {
      subplotNumber = number;
    }
    else
    {
      throw new IllegalArgumentException("Subplot number must be greater than or equal to 1");
    }
  }
  
  public RendererConfig getRenderer()
  {
    return renderer;
  }
  
  public void setRenderer(RendererConfig config)
  {
    renderer = config;
  }
  
  public HashSet getDisabledSeries()
  {
    return disabledSeries;
  }
  
  public void setDisabledSeries(HashSet<String> set)
  {
    disabledSeries = set;
  }
}

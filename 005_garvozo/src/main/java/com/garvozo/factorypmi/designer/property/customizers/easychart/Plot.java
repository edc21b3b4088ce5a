/*
 * Holds one plot's attributes in a map keyed by each PlotAttribute's string form. The map is
 * filled from a dataset row, from each attribute's default, or by copying another Plot. The typed
 * getters cast the stored value, so a value of another type throws ClassCastException.
 */
package com.garvozo.factorypmi.designer.property.customizers.easychart;

import com.garvozo.factorypmi.application.components.chart.easychart.PlotAttribute;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Tiny class that manages the attributes of a plot
 *
 */
public class Plot	{
	Map<String,Object> attributes;
	
	public Plot (Dataset ds,int row)	{
		attributes = new HashMap<String,Object>();
		for( PlotAttribute attr: PlotAttribute.values())	{
			attributes.put(attr.toString(),attr.getObject(row,ds));
		}
	}

	public Plot () {
		attributes = new HashMap<String,Object>();
		for( PlotAttribute attr: PlotAttribute.values())	{
			attributes.put(attr.toString(),attr.getDefault());
		}
	}

	public Plot (Plot copy) {
		// The map itself is copied, but its values stay shared with the source Plot.
		this.attributes = new HashMap<String,Object>(copy.attributes);
	}
	
	public int getInt(PlotAttribute attr)	{
		// Unboxing a missing or null entry throws NullPointerException.
		return (Integer)attributes.get(attr.toString());
	}
	
	public Color getColor(PlotAttribute attr)	{
		return (Color)attributes.get(attr.toString());
	}
	
	public boolean getBoolean(PlotAttribute attr)	{
		return (Boolean)attributes.get(attr.toString());
	}

	public void set(PlotAttribute attr, Object value)	{
		attributes.put(attr.toString(),value);
	}

	public Object get(PlotAttribute attr)	{
		return attributes.get(attr.toString());
	}

}

/*
 * Shared settings for every chart axis built on a JFreeChart ValueAxis: range mode, bounds,
 * margins, end arrows and tick label orientation. configureAxis and copyInto first delegate to
 * AxisConfig and then handle these fields, so a subclass that calls super gets them applied or
 * cloned before its own. initProperties registers each field for editing under its bean name.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.ValueAxis;

/**
 * An abstract class that encapsulates the shared logic for axes that 
 * inherit from o.j.c.a.ValueAxis.
 */
public abstract class ValueAxisConfig extends AxisConfig {
	
	protected boolean autoRange = true;
	/**
	 * Smallest span auto range may produce, which keeps a constant data series from collapsing the
	 * axis to zero width.
	 */
	protected double autoRangeMinimumSize = 1.0E-8D;
	/**
	 * Zero lets auto range span all the data. A positive value makes it show only that length,
	 * ending at the largest value; for example, 60000 on a millisecond axis shows the last minute.
	 */
	protected double fixedAutoRange = 0.0d;
	protected double lowerBound = 0.0D;
	/**
	 * Margins are fractions of the range: with data from 0 to 100, a value of 0.05 adds 5 units
	 * below and 5 above.
	 */
	protected double lowerMargin = 0.05;
	protected double upperBound = 1.0D;
	protected double upperMargin = 0.05;

	protected boolean negArrowVisible = false;
	protected boolean posArrowVisible = false;
	protected boolean verticalTickLabels = false;
	
	protected void configureAxis(Axis axis) {
		super.configureAxis(axis);
		ValueAxis va = ((ValueAxis)axis);
		va.setAutoRange(autoRange);
		va.setAutoRangeMinimumSize(autoRangeMinimumSize);
		va.setFixedAutoRange(fixedAutoRange);
		// JFreeChart switches auto range off whenever bounds are set, so fixed bounds are pushed
		// only when autoRange is already false. With auto range on, the stored bounds are kept but
		// ignored.
		if (autoRange == false) {
			va.setLowerBound(lowerBound);
			va.setUpperBound(upperBound);
		}
		va.setLowerMargin(lowerMargin);
		va.setUpperMargin(upperMargin);
		va.setNegativeArrowVisible(negArrowVisible);
		va.setPositiveArrowVisible(posArrowVisible);
		va.setVerticalTickLabels(verticalTickLabels);
	}
	
	/**
	 * Every value axis is basically the same, so it's easy to copy the 
	 * contents.
	 * @see AxisConfig#copyInto(AxisConfig)
	 */ 
	protected void copyInto(AxisConfig ac) {
		super.copyInto(ac);
		ValueAxisConfig vac = (ValueAxisConfig) ac;
		vac.setAutoRange(autoRange);
		vac.setAutoRangeMinimumSize(autoRangeMinimumSize);
		vac.setFixedAutoRange(fixedAutoRange);
		// Bounds are copied even while auto range is on, so the copy still has them when auto
		// range is later turned off.
		vac.setLowerBound(lowerBound);
		vac.setUpperBound(upperBound);
		vac.setLowerMargin(lowerMargin);
		vac.setUpperMargin(upperMargin);
		vac.setNegArrowVisible(negArrowVisible);
		vac.setPosArrowVisible(posArrowVisible);
		vac.setVerticalTickLabels(verticalTickLabels);
	}
		
	
	protected void initProperties() {
		super.initProperties();
		addProp("autoRange", "Auto Range?", this);
		addProp("autoRangeMinimumSize", "Auto Range Min Size", this);
		addProp("fixedAutoRange", "Fixed Auto Range", "This property sets an axis up for dynamic graphs", this);	
		addProp("lowerBound", "Lower Bound", this);
		addProp("upperBound", "Upper Bound", this);
		addProp("lowerMargin", "Lower Margin (% of range)", this);
		addProp("upperMargin", "Upper Margin (% of range)", this);
		addProp("negArrowVisible", "Negative Arrow?", this);
		addProp("posArrowVisible", "Positive Arrow?", this);
		addProp("verticalTickLabels", "Vertical Tick Labels?", this);
	}
	
	public boolean isAutoRange() {
		return autoRange;
	}

	public double getAutoRangeMinimumSize() {
		return autoRangeMinimumSize;
	}

	public double getFixedAutoRange() {
		return fixedAutoRange;
	}
	
	public double getLowerBound() {
		return lowerBound;
	}

	public double getLowerMargin() {
		return lowerMargin;
	}

	public boolean isNegArrowVisible() {
		return negArrowVisible;
	}

	public boolean isPosArrowVisible() {
		return posArrowVisible;
	}

	public double getUpperBound() {
		return upperBound;
	}

	public double getUpperMargin() {
		return upperMargin;
	}

	public boolean isVerticalTickLabels() {
		return verticalTickLabels;
	}

	public void setAutoRange(boolean b) {
		autoRange = b;
	}

	public void setAutoRangeMinimumSize(double d) {
		autoRangeMinimumSize = d;
	}
	
	public void setFixedAutoRange(double d) {
		fixedAutoRange = d;
	}

	public void setLowerBound(double d) {
		lowerBound = d;
	}

	public void setLowerMargin(double d) {
		lowerMargin = d;
	}

	public void setNegArrowVisible(boolean b) {
		negArrowVisible = b;
	}

	public void setPosArrowVisible(boolean b) {
		posArrowVisible = b;
	}

	public void setUpperBound(double d) {
		upperBound = d;
	}

	public void setUpperMargin(double d) {
		upperMargin = d;
	}

	public void setVerticalTickLabels(boolean b) {
		verticalTickLabels = b;
	}

}

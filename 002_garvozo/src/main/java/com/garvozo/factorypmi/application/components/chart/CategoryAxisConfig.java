/*
 * Category-axis configuration that adds a label-angle choice to the shared axis settings and turns
 * them into a JFreeChart CategoryAxis.
 */
package com.garvozo.factorypmi.application.components.chart;

import com.garvozo.factorypmi.application.components.PMIBarChart;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;

public class CategoryAxisConfig extends AxisConfig {
	
	protected int labelPosition = 0;
	
	public CategoryAxisConfig(){
		super();
	}
	
	@Override
	public Axis createAxis() {
		CategoryAxis axis = new CategoryAxis();
		// labelPosition is used directly as an index into PMIBarChart.CATEGORY_LABEL_POSITIONS,
		// and the enum property below offers indices 0 to 4.
		axis.setCategoryLabelPositions(PMIBarChart.CATEGORY_LABEL_POSITIONS[labelPosition]);
		configureAxis(axis);
		return axis;
	}
	
	@Override
	public AxisConfig createCopy() {
		CategoryAxisConfig cfg = new CategoryAxisConfig();
		copyInto(cfg);
		// copyInto only copies the AxisConfig fields, so the label position is carried over here.
		cfg.setLabelPosition(labelPosition);
		return cfg;
	}
	
	@Override
	protected void initProperties() {
		super.initProperties();
		addEnumProp("labelPosition", "Label Angle", "The angle for the value axis' labels.", this,
				new int[]{0,1,2,3,4},
				new String[]{"Standard","Down 45","Down 90","Up 45","Up 90"});
	}

	/**
	 * @return Returns the labelPosition.
	 */
	public int getLabelPosition() {
		return labelPosition;
	}

	/**
	 * @param labelPosition The labelPosition to set.
	 */
	public void setLabelPosition(int labelPosition) {
		this.labelPosition = labelPosition;
	}
}

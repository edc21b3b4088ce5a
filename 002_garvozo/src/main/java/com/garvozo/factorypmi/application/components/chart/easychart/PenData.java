/*
 * Binds one pen to a numeric column and a Date column of a dataset and serves its points to the
 * chart and the function datasources. The column and timestamp indices must be set before setData,
 * which checks both columns' types and then notifies change listeners. getPointCount reports zero
 * while no dataset is held or the pen is hidden. getYValue turns bad-quality cells into NaN and
 * adds any digital offset.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Represents a column of a dataset that is a Pen. This is the data
 * that will actually be used by the Chart to graph. It is a subset
 * of the configured pen information, with the column and xValIndex
 * specified.
 */
public class PenData 
{
	private Dataset dataset;
	private int columnIndex = -1;
	private int xValIndex = -1;
	private String penName;
	private Pen pen;
	private boolean digitalOffset = false;
	private double offset = 0;
	private PenDataset parent;
	private int parentIndex;
	/**
	 * Created on the first addChangeListener call.
	 */
	private List<ChangeListener> listeners;
	private boolean visible = true;

	public PenData(Pen pen)
	{
		this.pen =pen;
		this.penName = pen.getGroupAndName();
	}
	
	public String toString(){
		return "PenData(pen=" + pen + ",dataset=" + dataset + ")";
	}
	
	
	public void addChangeListener(ChangeListener l){
		if(listeners == null)
			listeners = new ArrayList<ChangeListener>();
		listeners.add(l);
	}
	
	public void removeChangeListener(ChangeListener l){
		listeners.remove(l);
	}
	
	private void fireChange(){
		if(listeners!=null && listeners.size()>0){
			ChangeEvent evt = new ChangeEvent(this);
			for(ChangeListener l : listeners){
				l.stateChanged(evt);
			}
		}
	}
	
	public void setData(Dataset dataset){
		// Cleared first, so a failed check leaves no data and getPointCount returns 0.
		this.dataset=null;
		
		if(columnIndex == -1)
			throw new IllegalArgumentException(String.format("Column not set for pen %s.", penName));
		if(xValIndex == -1)
			throw new IllegalArgumentException(String.format("Timestamp column not set for pen %s.", penName));
		
		// The X column must be exactly Date; the Y column only needs to be a numeric type.
		Class type = dataset.getColumnType(xValIndex);
		if(type != Date.class)
			throw new IllegalArgumentException(String.format("Invalid type [%s] for X value of pen [%s]. Expected a [Date].",
					type.getSimpleName(), penName));
		
		type = dataset.getColumnType(columnIndex);
		if(!TypeUtilities.isProperNumber(type))
			throw new IllegalArgumentException(String.format("Invalid type [%s] for pen [%s]. Expected a [Number].",
					type.getSimpleName(), penName));
		
		this.dataset=dataset;
		fireChange();
	}

	public void setOffset(double offset){
		// Once set, the offset shifts every finite Y value: an offset of 2 turns 1.0 into 3.0,
		// while NaN stays NaN.
		this.digitalOffset=true;
		this.offset=offset;
	}
	
	void setParent(PenDataset parent, int index){
		this.parent=parent;
		this.parentIndex=index;
	}
	
	public PenDataset getParentDataset(){
		return parent;
	}
	
	public int getParentIndex(){
		return parentIndex;
	}
	
	Dataset getDataSet() {
		return dataset;
	}

	public int getXValIndex() {
		return xValIndex;
	}

	public void setXValIndex(int valIndex) {
		xValIndex = valIndex;
	}

	public int getPointCount(){
		// Function datasources treat a zero count as no data and emit empty columns.
		return dataset!=null && visible ? dataset.getRowCount() : 0;
	}
	
	public double getXValue(int row){
		return dataset.getPrimitiveValueAt(row, xValIndex);
	}
	
	public double getYValue(int row) {
		// Quality is checked before the value is read, so a bad-quality cell gives NaN whatever it
		// holds.
		if (dataset.getQualityAt(row, columnIndex).isGood()) {
			final double val = dataset.getPrimitiveValueAt(row, columnIndex);
			if (digitalOffset && !Double.isNaN(val) && !Double.isInfinite(val))
				return val + offset;
			else
				return val;
		} else {
			// Don't try to interpret values with bad quality
			return Double.NaN;
		}
	}
	
	public String getPenName() {
		return penName;
	}
	
	public Pen getPen(){
		return pen;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		
		// A visibility change notifies the parent dataset, not this pen's own listeners.
		if (parent != null)
			parent.fireChange();
	}
	
}

/*
 * Table model over one series' value-to-color map, with a Value column and a Color column. Rows
 * are copied from the map at construction in ascending value order, and setValueAt writes each
 * edit back into that same map, so the map stays current while the rows keep the order they were
 * built in.
 */
package com.garvozo.factorypmi.designer.property.customizers.statuschart;

import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

public class PropertiesTableModel extends AbstractTableModel{
	
	private List<String> columnNames = new ArrayList<String>();
	private List<List<Object> > rowData;
	private TreeMap<Double, Color> valueColorMap;
	
	public PropertiesTableModel(TreeMap<Double, Color> colorValueMap){
		columnNames.add("Value");
		columnNames.add("Color");
		rowData = new ArrayList<List<Object>>();
		valueColorMap = colorValueMap;
		initData();
	}
	
	private void initData(){
		Set<Double> valueKeys = valueColorMap.keySet();
		for (Double value:valueKeys){
			List<Object> row = new ArrayList<Object>();
			row.add(value);
			row.add(valueColorMap.get(value));
			rowData.add(row);
		}
		
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public int getRowCount() {
		return rowData.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return rowData.get(rowIndex).get(columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		List<Object> row = rowData.get(rowIndex);
		// The row's old pair is kept so it can be restored if the new cell value can't be used.
		double oldValue = (Double) TypeUtilities.coerce(row.get(0),Double.class);
		Color oldColor = (Color) TypeUtilities.coerce(row.get(1),Color.class);
		
		//Temporarily remove value from valueColorMap
		valueColorMap.remove(oldValue);
		
		//Do not commit flawed data
		row.remove(columnIndex);
		try{
			row.add(columnIndex,value);
			
			//Update value on map
			Double d = (Double) TypeUtilities.coerce(row.get(0),Double.class);
			Color c = (Color) TypeUtilities.coerce(row.get(1),Color.class);
			valueColorMap.put(d, c);
		} catch(ClassCastException e){
			// On a ClassCastException the row and the map entry both return to the old value and
			// color, so no partial edit is kept.
			row.clear();
			row.add(oldValue);
			row.add(oldColor);
			valueColorMap.put(oldValue, oldColor);
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Both the value and the color cells can be edited.
		return true;
	}
}

package com.garvozo.factorypmi.application.components.table;

import com.garvozo.ignition.common.Dataset;

import java.util.Map;

/**
 * A table whose per-column attributes can be read and replaced.
 */
public interface CustomizableTable<A extends TableColumnAttributes> {
	
	/** UI Updates */	
	public boolean updateWidths();
	
	/** Attributes */
	public Dataset getData();
	/**
	 * Keyed by column name, the same key ColumnAttributesDataSet writes into its "name" column.
	 */
	public Map<String, A> getColumnAttributes();
	
	public void setColumnAttributes(Map<String, A> columnAttributes);

}

/*
 * Flattens a map of column attribute beans into a dataset with one row per map entry. Column 0,
 * "name", holds the map key, and each further column holds one bean property found by BeanHelper
 * on the class of the first value. List and DoubleDimension properties become XML strings that
 * ColumnAttributesMap can parse back, and primitive booleans are typed as Boolean. The finished
 * names, types and column-major values go to setAllDirectly.
 */
package com.garvozo.factorypmi.application.components.table;

import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.util.BeanHelper;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composes a Dataset from a Map of TableColumnAttributes.
 */
public class ColumnAttributesDataSet extends BasicDataset
{

	/**
	 * Empty dataset with no columns and no rows.
	 */
	public ColumnAttributesDataSet() {
		setAllDirectly(new ArrayList<String>(0), new ArrayList<Class<?>>(0), new Object[0][]);
	}

	/**
	 * Composes a Dataset from a Map of keys and TableColumnAttributes.
	 * All of the TableColumnAttributes must be of the same type (classname)!
	 */
	public ColumnAttributesDataSet(Map<String, ? extends TableColumnAttributes> columnAttributes) {
		buildRowData(columnAttributes);
	}


	private void buildRowData(Map<String, ? extends TableColumnAttributes> columnAttributes)
	{
		List<String> columnNames = new ArrayList<String>();
		List<Class<?>> columnTypes = new ArrayList<Class<?>>();
		List<List<Object>> rowData = new ArrayList<List<Object>>();

		// Key is the first column
		columnNames.add("name");
		columnTypes.add(String.class);


		// An empty map yields only the "name" column and zero rows.
		if(columnAttributes.size() > 0)
		{
			// Here's a handy way to get property names and values, without wafflin'
			// on getBeanInfo
			Class<? extends TableColumnAttributes> attributeClass = columnAttributes.values().iterator().next().getClass();
			BeanHelper helper = BeanHelper.forClass(attributeClass);
			List<PropertyDescriptor> props = helper.findAllProperties();
			Set<String> nameKeys = columnAttributes.keySet();
			// Row order follows the map's key iteration order.
			for(String columnName : nameKeys)
			{
				List<Object> row = new ArrayList<Object>();
				row.add(columnName);

				TableColumnAttributes attributes = columnAttributes.get(columnName);
				for(PropertyDescriptor pd : props)	// pd: Property Descriptor
				{
					try {
						String attribute = pd.getName();
						Object o = helper.get(attributes, attribute);

						// Lists are tricky, we expect them to be a list of StringPairs or StringColorPairs
						if(o instanceof List)
						{
							// Example: a translateMap holding one pair with key 1 and value On
							// becomes
							// <list><stringpair><key>1</key><value>On</value></stringpair></list>;
							// a null list fails instanceof and is stored as null.
							row.add(handleListToXml(o));
						}
						// Another tricky guy
						else if(o instanceof DoubleDimension)
						{
							// The default range becomes
							// <doubledimension><width>0.0</width><height>100.0</height></doubledimension>.
							row.add(handleDoubleDimensionToXml(o));
						}
						else
						{
							row.add(o);
						}

						// Column names and types are gathered only while the first row is being
						// built, since rowData is still empty then; later rows reuse them.
						if(rowData.size() == 0)
						{
							// The declared type is compared exactly, and List and DoubleDimension
							// properties get String columns because their values were replaced by
							// XML text.
							if(pd.getPropertyType() == List.class || pd.getPropertyType() == DoubleDimension.class)
							{
								columnNames.add(attribute);
								columnTypes.add(String.class);
							}
							else if(pd.getPropertyType() == boolean.class)
							{
								// Primitive boolean becomes Boolean in the column type to match
								// the boxed values held in the row.
								columnNames.add(attribute);
								columnTypes.add(Boolean.class);
							}
							else
							{
								columnNames.add(attribute);
								columnTypes.add(pd.getPropertyType());
							}
						}

					} catch (Exception e) {
						// A failing property is printed and skipped, and the loop moves on to the
						// next property.
						e.printStackTrace();
					}
				}
				rowData.add(row);
			}
		}

		// Values are stored column-major: for 2 rows and 6 columns the array is Object[6][2], and
		// the cell for row r, column c sits at data[c][r].
		Object[][] data = new Object[columnNames.size()][rowData.size()];
		for(int row = 0; row < rowData.size(); row++) {
			for(int col = 0; col < columnNames.size(); col++) {
				data[col][row] = rowData.get(row).get(col);
			}
		}

		setAllDirectly(columnNames, columnTypes, data);
	}

	private String handleListToXml(Object oList)
	{
		String xmlRep = "";
		List list = (List)oList;
		// An empty list gives empty text, which ColumnAttributesMap reads back as null.
		if(list.size() < 1)
		{
			return xmlRep;
		}

		// Only the first element decides the format, and every element is then cast to that type;
		// a list of any other element type yields empty text.
		Object o = list.get(0);
		if(o instanceof ColumnAttributes.StringPair)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<list>");
			for(Object sp : list)
			{
				sb.append("<stringpair>");
				sb.append("<key>");
				sb.append(XMLUtil.quoteCharacters(((ColumnAttributes.StringPair)sp).getKey()));
				sb.append("</key>");
				sb.append("<value>");
				sb.append(XMLUtil.quoteCharacters(((ColumnAttributes.StringPair)sp).getValue()));
				sb.append("</value>");
				sb.append("</stringpair>");
			}
			sb.append("</list>");
			xmlRep = sb.toString();
		}
		if(o instanceof ColumnAttributes.StringColorPair)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<list>");
			for(Object sp : list)
			{
				sb.append("<stringcolorpair>");
				sb.append("<key>");
				sb.append(XMLUtil.quoteCharacters(((ColumnAttributes.StringColorPair)sp).getKey()));
				sb.append("</key>");
				// The Color is turned into text with TypeUtilities.coerce, and ListParser in
				// ColumnAttributesMap coerces it back to Color.
				String color = (String)TypeUtilities.coerce(((ColumnAttributes.StringColorPair)sp).getValue(), String.class);
				sb.append("<value>");
				sb.append(XMLUtil.quoteCharacters(color));
				sb.append("</value>");
				sb.append("</stringcolorpair>");
			}
			sb.append("</list>");
			xmlRep = sb.toString();
		}
		return xmlRep;
	}
	
	private String handleDoubleDimensionToXml(Object oDimension)
	{
		DoubleDimension dimension = (DoubleDimension)oDimension;
		return "<doubledimension>" +
		       "<width>" + String.valueOf(dimension.getWidth()) + "</width>" +
		       "<height>" + String.valueOf(dimension.getHeight()) + "</height>" +
		       "</doubledimension>";
	}
}

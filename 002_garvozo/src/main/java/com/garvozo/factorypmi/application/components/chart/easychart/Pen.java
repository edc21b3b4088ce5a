package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the attributes that apply to this pen's type, keyed by PenAttribute.
 */
public abstract class Pen implements Comparable<Pen> {
	Map<PenAttribute, Object> attributes;
	
	/**
	 * Used to construct a pen from input datasets.
	 * 
	 * @param ds The dataset containing the pen configurations.
	 * @param row The row of the dataset that this pen is on.
	 */
	public Pen(Dataset ds, int row){
		attributes = new EnumMap<PenAttribute, Object>(PenAttribute.class);
		for(PenAttribute attr : PenAttribute.values()){
			// Attributes for other pen types are left out of the map, so get() returns null for
			// them.
			if(!attr.getPenTypes().contains(getType()))
				continue;
			attributes.put(attr, attr.getObject(row, ds));
		}
	}

	public String toString(){
		return getType()+"["+getName()+"]";
	}
	
	/**
	 * Default constructor, fills every attribute that applies to this pen type with its default value.
	 */
	public Pen(){
		attributes = new EnumMap<PenAttribute, Object>(PenAttribute.class);
		for(PenAttribute attr : PenAttribute.values()){
			if(!attr.getPenTypes().contains(getType()))
				continue;
			attributes.put(attr, attr.getDefault());
		}
	}
	
	/**
	 * Builds a column-major dataset with one column per attribute that applies to the given type;
	 * a null pen list or attribute array gives zero rows.
	 */
	public static Dataset toDataset(List<Pen> pens, PenAttribute[] penAttributes, PenType type){
		if(pens==null || penAttributes==null)
			pens = Collections.emptyList();
		
		List<String> colNames = new ArrayList<String>();
		List<Class<?>> colTypes = new ArrayList<Class<?>>();
		
		// A null penAttributes array reaches this loop and throws NullPointerException despite the
		// check above.
		for(PenAttribute attr : penAttributes){
			if(attr.getPenTypes().contains(type)){
				colNames.add(attr.toString());
				colTypes.add(attr.getType());
			}
		}
		
		Object[][] data = new Object[colNames.size()][pens.size()]; //data is column major
		
		for(PenAttribute attr : penAttributes){
			if(attr.getPenTypes().contains(type)){
				// Column index is looked up by name so the data columns line up with the filtered
				// header order.
				int c = colNames.indexOf(attr.toString());
				for(int r=0; r<pens.size(); r++){
					// Every pen is expected to be of the given type; otherwise attributes not in
					// its map come out null.
					assert(pens.get(r).getType()==type);
					data[c][r] = pens.get(r).get(attr);
				}
			}
		}
		
		return new BasicDataset(colNames, colTypes, data);
	}
	
	/**
	 * 
	 * @return - the type of this pen, DB or other
	 */
	abstract public PenType getType();
	
	/**
	 *  Returns a pen datasource factory, which can be used to create a PenDatasource that renders this pen.
	 *  
	 * @param encounteredUris - The set of unique pen sources, in case this depends on secondary pen data,
	 * 			or where parameters are used to create unique datasources.
	 * @return - an appropriate pen data source
	 */
	abstract public IPenDatasourceFactory getDataGrouping(Set<String> encounteredUris);
	
    public String getName() { return getString(PenAttribute.NAME); }
	
	public String getGroupAndName() { 
		String group = getString(PenAttribute.GROUP_NAME);
		// A blank group yields just the name; otherwise "group/name", e.g. "Line1/Temp".
		if(StringUtils.isBlank(group))
			return getName();
		else
			return group+"/"+getName();
	}
	
	public Pen (Pen copy)
	{
		// Copies the map, but the attribute values themselves are shared with the original pen.
		attributes = new EnumMap<PenAttribute, Object>(copy.attributes);
	}

	/**
	 * Unboxing throws NullPointerException when the attribute is absent, such as one that does not
	 * apply to this pen type.
	 */
	public int getInt(PenAttribute attr) { return (Integer)attributes.get(attr); }
	
	public Integer getSortOrder() { return (Integer)attributes.get(PenAttribute.SORT_ORDER); }

	public float getFloat(PenAttribute attr) { return (Float)attributes.get(attr); }
	
	public String getString(PenAttribute attr) { return (String)attributes.get(attr); }
	
	/** Returns the value of the given attribute as a color. */
	public Color getColor(PenAttribute attr) { return (Color)attributes.get(attr); }

	public boolean getBoolean(PenAttribute attr) { return (Boolean)attributes.get(attr); }
	
	public void set(PenAttribute attr, Object value) { attributes.put(attr, value); }
	
	public Object get(PenAttribute attr) { return attributes.get(attr); }
	
	/**
	 * Sorts pens first on the pen type, then by type-specific attributes
	 * (table and name, tag path, or function, driving pen and parameter).
	 */
	public int compareTo(Pen o){
		PenType t1 = getType();
		PenType t2 = o.getType();
		
		if(t1==t2){
			if(t1==PenType.DB){
				String myTable = getString(PenAttribute.TABLE_NAME);
				String theirTable = o.getString(PenAttribute.TABLE_NAME);
				// DB pens order case-insensitively by table, then by name; a null table name
				// throws here.
				if(myTable.equalsIgnoreCase(theirTable))
					return getString(PenAttribute.NAME).compareToIgnoreCase(o.getString(PenAttribute.NAME));
				else
					return myTable.compareToIgnoreCase(theirTable);
			}
			else if(t1==PenType.Tag){
				// Null paths and parameters compare as empty strings, so they sort first.
				String myPath = wrap(getString(PenAttribute.TAG_PATH));
				String theirPath = wrap(o.getString(PenAttribute.TAG_PATH));
				return myPath.compareToIgnoreCase(theirPath);
			}
			else if(t1==PenType.Calculated){
				String mine = wrap(getString(PenAttribute.FUNCTION));
				String theirs = wrap(o.getString(PenAttribute.FUNCTION));
				int cmp = mine.compareToIgnoreCase(theirs);
				
				if(cmp==0){
					mine = wrap(getString(PenAttribute.DRIVING_PEN));
					theirs = wrap(o.getString(PenAttribute.DRIVING_PEN));
					cmp = mine.compareToIgnoreCase(theirs);
					
					if(cmp==0){
						mine = wrap(getString(PenAttribute.FUNCTION_PARAM));
						theirs = wrap(o.getString(PenAttribute.FUNCTION_PARAM));
						cmp = mine.compareToIgnoreCase(theirs);
					}
				}
				return cmp;
			}
			else {
				// Any pen type other than DB, Tag or Calculated cannot be compared.
				throw new IllegalArgumentException(t1.toString());
			}
		}
		else
			return t1.compareTo(t2);
	}
	
	private String wrap(String s){
		return s==null ? "" : s;
	}
}

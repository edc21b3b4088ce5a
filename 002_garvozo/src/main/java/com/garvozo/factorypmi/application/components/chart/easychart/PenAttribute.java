/*
 * Describes each configurable pen attribute: its display name, default value, value class and the
 * pen types it applies to. The value class comes from the default's class unless it is given
 * explicitly. getObject dispatches on that class to a typed reader, which fetches the value from a
 * configuration dataset column named after the constant. The reader falls back to the default when
 * the column is missing, the cell is null or the cast fails. Pen uses getPenTypes to decide which
 * attributes to store, and getObject or getDefault to fill them.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Set;

public enum PenAttribute
{
    NAME("Name", "Pen"),
    /**
     * Constants given a pen-type set apply only to those types; the rest apply to all types.
     */
    COL_NAME("Column", "pen_col", EnumSet.of(PenType.DB)),
    TABLE_NAME("Table", "table", EnumSet.of(PenType.DB)),
    XVAL_COL_NAME("Timestamp Column", "t_stamp", EnumSet.of(PenType.DB)),
    DATASOURCE("Datasource", "", EnumSet.of(PenType.DB)),
    TAG_PATH("Tag Path", "", EnumSet.of(PenType.Tag)),
    /**
     * Stored as the mode's name, so its value class is String.
     */
    AGGREGATION_MODE("Aggregation Mode", AggregationMode.MinMax.name(), EnumSet.of(PenType.Tag)),
    FUNCTION("Function", "Constant", EnumSet.of(PenType.Calculated)),
    FUNCTION_PARAM("FuncParam", "", EnumSet.of(PenType.Calculated)),
    DRIVING_PEN("DrivingPen", "", EnumSet.of(PenType.Calculated)),
    AXIS("Axis", "Default Axis"),
    /**
     * The value class is taken from the default, so this is an Integer attribute; Float, Color,
     * Boolean and String defaults work the same way.
     */
    SUBPLOT("Subplot", new Integer(1)),
    ENABLED("Enabled", Boolean.TRUE),
    COLOR("Color", Color.blue),
    DASH_PATTERN("Dash Pattern", ""),
    RENDER_STYLE("Render Style", new Integer(1)),
    LINE_WEIGHT("Line Weight", new Float(1.0f)),
    SHAPE("Shape", new Integer(0)),
    FILL_SHAPE("Fill Shape", Boolean.TRUE),
    LABELS("Labels", Boolean.FALSE),
    GROUP_NAME("Group Name", ""),
    WHERE_CLAUSE("Where Clause", "", EnumSet.of(PenType.DB)),


	DIGITAL("Digital", Boolean.FALSE),

	OVERRIDE_AUTOCOLOR("Override Autocolor", Boolean.FALSE),

    HIDDEN("Hidden", Boolean.FALSE),

    USER_SELECTABLE("User Selectable", Boolean.TRUE),

    /**
     * A null default needs an explicit class, because the type would otherwise come from
     * def.getClass().
     */
    SORT_ORDER("Sort Order", null, Integer.class),

    USER_REMOVABLE("User Removable", Boolean.FALSE);

	/**
	 * getObject uses this class to pick a reader; each constant listed has one of the five classes
	 * it handles.
	 */
	Class type;
    String desc;
    Object def;
    Set<PenType> appliesTo;

    /* Applies to all pen types */
    PenAttribute(String desc, Object def) {
        // Two-argument constants go through the pen-type constructor, so their class also comes
        // from the default and the default must be non-null.
        this(desc, def, EnumSet.allOf(PenType.class));
    }

    /* For null-default case */
    PenAttribute(String desc, Object def, Class<?> defType) {
        this(desc, def, defType, EnumSet.allOf(PenType.class));
    }

    /* Field only applies to a certain kind of pen */
    PenAttribute(String desc, Object def, Set<PenType> appliesTo) {
        this(desc, def, def.getClass(), appliesTo);
    }

    PenAttribute(String desc, Object def, Class<?> clazz, Set<PenType> appliesTo) {
        this.desc = desc;
        this.def = def;
        this.type = clazz;
        this.appliesTo = appliesTo;
    }

    /** Returns the default Object, or null */
    public Object getDefault() {
        return def;
    }

    /** Returns the type of the default Object */
    public Class getType() {
        return type;
    }

    public String getName() {
        return desc;
    }

    public Set<PenType> getPenTypes() {
        return appliesTo;
    }

    /**
     * Dispatches on the value class; the throw is reached only for a class other than Integer,
     * Float, Color, Boolean or String.
     */
    public Object getObject(int row, Dataset ds){
        if(type == Integer.class)
            return getInt(row, ds);
        else if(type == Float.class)
            return getFloat(row, ds);
        else if(type == Color.class)
            return getColor(row, ds);
        else if(type == Boolean.class)
            return getBoolean(row, ds);
        else if(type == String.class)
            return getString(row, ds);
        else
            throw new IllegalArgumentException("Type " + type + " doesn't have a cast mapping");
    }

    public Integer getInt(int row, Dataset ds){
        // Each typed reader first checks that it matches this constant's class, so calling getInt
        // on a String attribute throws instead of returning a default.
        if(type != Integer.class)
            throw new IllegalArgumentException("Wrong type for PEN." + this.toString()+ ": "+type);

        Object o = null;
        try {
            // The column is looked up by the constant's name, such as "COL_NAME", not by its
            // display name.
            o = ds.getValueAt(row,this.toString());
            if(o!=null)
                return (Integer)TypeUtilities.coerce(o, Integer.class);
        }
        catch (ArrayIndexOutOfBoundsException e) {}    //column not in dataset
        catch (ClassCastException ignored) {
            System.err.println("Warning in PEN."+this.toString()+": unable to cast value ["+o+"] to an integer. Using " +
                    "default.");
        }

        // Reached when the column is missing, the cell is null or the cast fails; for SORT_ORDER
        // this returns null.
        return (Integer)def;
    }

    public String getString(int row, Dataset ds){
        if(type != String.class)
            throw new IllegalArgumentException("Wrong type for PEN." + this.toString()+ ": "+type);

        Object o = null;
        try {
            o = ds.getValueAt(row,this.toString());
            if(o!=null)
                return TypeUtilities.toString(o);
        }
        catch (ArrayIndexOutOfBoundsException e) {}    //column not in dataset
        catch (ClassCastException ignored) {
            System.err.println("Warning in PEN."+this.toString()+": unable to cast value ["+o+"] to a string. Using " +
                    "default.");
        }

        // Example: a dataset without a TAG_PATH column gives the empty-string default here.
        return (String)def;
    }

    public float getFloat(int row, Dataset ds){
        if(type != Float.class)
            throw new IllegalArgumentException("Wrong type for PEN." + this.toString()+ ": "+type);

        Object o = null;
        try {
            o = ds.getValueAt(row,this.toString());
            if(o!=null)
                return (Float)TypeUtilities.coerce(o, Float.class);
        }
        catch (ArrayIndexOutOfBoundsException e) {}    //column not in dataset
        catch (ClassCastException ignored) {
            System.err.println("Warning in PEN."+this.toString()+": unable to cast value ["+o+"] to a float. Using " +
                    "default.");
        }

        // The default is unboxed to a primitive here, so this relies on the Float default being
        // non-null.
        return (Float)def;
    }

    public boolean getBoolean(int row, Dataset ds){
        if(type != Boolean.class)
            throw new IllegalArgumentException("Wrong type for PEN." + this.toString()+ ": "+type);

        Object o = null;
        try {
            o = ds.getValueAt(row,this.toString());
            if(o!=null)
                return (Boolean)TypeUtilities.coerce(o, Boolean.class);
        }
        catch (ArrayIndexOutOfBoundsException e) {}    //column not in dataset
        catch (ClassCastException ignored) {
            System.err.println("Warning in PEN."+this.toString()+": unable to cast value ["+o+"] to a boolean. Using " +
                    "default.");
        }

        return (Boolean)def;
    }

    public Color getColor(int row, Dataset ds){
        if(type != Color.class)
            throw new IllegalArgumentException("Wrong type for PEN." + this.toString()+ ": "+type);

        Object o = null;
        try {
            o = ds.getValueAt(row,this.toString());
            if(o!=null)
                return (Color)TypeUtilities.coerce(o, Color.class);
        }
        catch (ArrayIndexOutOfBoundsException e) {}    //column not in dataset
        catch (ClassCastException ignored) {
            System.err.println("Warning in PEN."+this.toString()+": unable to cast value ["+o+"] to a color. Using " +
                    "default.");
        }

        return (Color)def;
    }
}

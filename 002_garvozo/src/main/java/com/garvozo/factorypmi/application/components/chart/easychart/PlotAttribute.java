/*
 * Names the per-subplot settings a chart reads from a Dataset. Each setting has a display label
 * and a default, and the default's runtime class fixes the setting's type. A caller passes a row
 * and the dataset. getObject picks the typed getter from that class. Each getter reads the column
 * whose header is the constant's name, such as WEIGHT, coerces the value, and falls back to the
 * default when the cell is null, an ArrayIndexOutOfBoundsException is thrown, or the cast fails.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;

// A note to future self - the actual elements of this enum need to have short
// names, such as WEIGHT instead of SUBPLOT_WEIGHT.  If not the column headers
// get really long when looking at query window.
//
public enum PlotAttribute {
/**
 * The int 1 autoboxes to Integer, so WEIGHT's type becomes Integer.class; in the same way false
 * becomes Boolean and WHITE gives Color.
 */
WEIGHT("Weight", 1),
OVERRIDE_BACKGROUND("Override BG", false),
OVERRIDE_BACKGROUND_COLOR("Override BG Color", Color.WHITE);

    Class type;
    String desc;
    Object def;
    
    private PlotAttribute(String desc,Object def) {
        this.desc = desc;
        this.def = def;
        // The type comes from the default value, so a default must be non-null, or getClass
        // throws; it must also be an Integer, Boolean or Color for getObject to map it.
        type = def.getClass();
    }
    
    public Object getDefault() {
        return def;
    }
    
    public Class getType() {
        return type;
    }
    
    public String getName() {
        return desc;
    }
    
    public Object getObject(int row, Dataset ds) {
        if (type == Integer.class) {
            return getInt(row, ds);
        } else if (type == Color.class) {
            return getColor(row, ds);
        } else if (type == Boolean.class) {
            return getBoolean(row, ds);
        } else {
            // Reached for any default whose class is not Integer, Color or Boolean.
            throw new IllegalArgumentException("Type " + type + " doesn't have a cast mapping");
        }
    }
    
    public int getInt(int row, Dataset ds) {
        if (type != Integer.class) {
            throw new IllegalArgumentException("Wrong type for SUBPLOT." + this + ": " + type);
        }
        Object o = null;
        try {
            // this.toString() is the enum constant name, so the column header must match it
            // exactly, for example OVERRIDE_BACKGROUND rather than the label "Override BG".
            o = ds.getValueAt(row, this.toString());
            if (o != null) {
				return (Integer) TypeUtilities.coerce(o, Integer.class);
			}
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (ClassCastException ignored) {
            // A ClassCastException from coerce or from the cast lands here and is logged; an
            // ArrayIndexOutOfBoundsException from the lookup falls through silently to the
            // default.
            System.err.println("Warning in SUBPLOT." + this + ": unable to cast value [" + o + "] to an integer. Using default.");
        }
        
        // Reached when the cell is null or either exception was caught.
        return (Integer) def;                
    }
    
    public boolean getBoolean(int row, Dataset ds) {
        if (type != Boolean.class) {
            throw new IllegalArgumentException("Wrong type for SUBPLOT." + this + ": " + type);
        }
        Object o = null;
        try {            
            o = ds.getValueAt(row, this.toString());
            if (o != null) {
				return (Boolean) TypeUtilities.coerce(o, Boolean.class);
			}
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (ClassCastException ignored) { 
            System.err.println("Warning in SUBPLOT." + this + ": unable to cast value [" + o + "] to a boolean. Using default.");
        }
        return (Boolean) def;
    }
    
    public Color getColor(int row, Dataset ds) {
            if (type != Color.class) {
                throw new IllegalArgumentException("Wrong type for SUBPLOT." + this + ": " + type);
            }
            Object o = null;
            try {                
                o = ds.getValueAt(row, this.toString());
                if (o != null) {
				return (Color) TypeUtilities.coerce(o, Color.class);
			}
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch (ClassCastException ignored) {
                System.err.println("Warning in SUBPLOT." + this + ": unable to cast value [" + o + "] to a color. Using default.");
            }
            return (Color) def;
    }
}

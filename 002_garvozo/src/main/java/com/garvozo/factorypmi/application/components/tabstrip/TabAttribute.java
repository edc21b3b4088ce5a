/*
 * Lists each tab setting with a display name and a default value, and reads that setting for one
 * tab from a row of a Dataset. The constructor records the default's runtime class as the
 * attribute's type. getObject dispatches on that type to one of five typed getters. Each getter
 * rejects a mismatched type, looks up the column named after the constant, coerces the cell
 * through TypeUtilities and falls back to the default when the cell is null or the lookup or cast
 * fails.
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;

public enum TabAttribute {
    NAME("Name", "Tab"),
    DISPLAY_NAME("Display Name", "Tab"),
    ENABLED("Enabled", true),
    HIDDEN("Hidden", false),
    HOVER_COLOR("Hover Color", IgnitionLookAndFeel.Colors.Hover),

    SELECTED_IMAGE_PATH("Selected Image Path", ""),
    SELECTED_IMAGE_HORIZONTAL_ALIGNMENT("Selected Horizontal Icon Alignment", -1),
    SELECTED_IMAGE_VERTICAL_ALIGNMENT("Vertical Icon Alignment", -1),
    SELECTED_FOREGROUND_COLOR("Selected Foreground Color", IgnitionLookAndFeel.Colors.Base800),
    SELECTED_BACKGROUND_COLOR("Selected Background Color", IgnitionLookAndFeel.Colors.Base100),
    SELECTED_FONT("Selected Font", "font(Dialog,PLAIN,12)"),
    SELECTED_GRADIENT_START_COLOR("Selected Gradient Start Color", IgnitionLookAndFeel.Colors.Base400),
    SELECTED_GRADIENT_END_COLOR("Selected Gradient End Color", IgnitionLookAndFeel.Colors.Base400),

    UNSELECTED_IMAGE_PATH("Unselected Image Path", ""),
    UNSELECTED_IMAGE_HORIZONTAL_ALIGNMENT("Unselected Horizontal Icon Alignment", -1),
    UNSELECTED_IMAGE_VERTICAL_ALIGNMENT("Unselected Vertical Icon Alignment", -1),
    UNSELECTED_FOREGROUND_COLOR("Unselected Foreground Color", IgnitionLookAndFeel.Colors.Base800),
    UNSELECTED_BACKGROUND_COLOR("Unselected Background Color", IgnitionLookAndFeel.Colors.Base400),
    UNSELECTED_FONT("Unselected Font", "font(Dialog,PLAIN,12)"),
    UNSELECTED_GRADIENT_START_COLOR("Unselected Gradient Start Color", IgnitionLookAndFeel.Colors.Base400),
    UNSELECTED_GRADIENT_END_COLOR("Unselected Gradient End Color", IgnitionLookAndFeel.Colors.Base500),

    USE_SELECTED_GRADIENT("Use Selected Gradient", false),
    USE_UNSELECTED_GRADIENT("Use Unselected Gradient", false),


    MOUSEOVER_TEXT("Mouseover Text", "");

    /**
     * The exact runtime class of the default, compared with == below, so a subclass of Color or
     * Integer would not match.
     */
    Class type;
    String desc;
    Object def;

    TabAttribute(String desc, Object def) {
        this.desc = desc;
        this.def = def;
        // Every constant needs a non-null default, since getClass on null would throw
        // NullPointerException while the enum initialises.
        this.type = def.getClass();
    }

    /**
     * Gets the default value for the attribute.
     *
     * @return The default value for this attribute
     */
    public Object getDefault() {
        return def;
    }

    /**
     * Gets the type that this attribute should be.
     *
     * @return the type of this attribute
     */
    public Class getType() {
        return type;
    }

    /**
     * Returns the readable description such as "Hover Color", not the constant name that the
     * getters use as the column name.
     */
    public String getName() {
        return desc;
    }

    /**
     * Font attributes have String defaults, so they come back as their raw text such as
     * "font(Dialog,PLAIN,12)" and are not parsed into fonts here.
     */
    public Object getObject(int row, Dataset ds) {
        if (type == Integer.class) return getInt(row, ds);
        if (type == Float.class) return getFloat(row, ds);
        if (type == Color.class) return getColor(row, ds);
        if (type == Boolean.class) return getBoolean(row, ds);
        if (type == String.class) return getString(row, ds);
        throw new IllegalArgumentException("Type " + type + " doesn't have a cast mapping");
    }

    public int getInt(int row, Dataset ds) {
        if (type != Integer.class)
            throw new IllegalArgumentException("Wrong type for TAB." + toString() + ": " + type);

        Object o = null;

        try {
            // The column is looked up by the constant name, for example
            // "SELECTED_IMAGE_HORIZONTAL_ALIGNMENT", not by the description string.
            o = ds.getValueAt(row, toString());
            if (o != null)
                return (Integer) TypeUtilities.coerce(o, Integer.class);
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (ClassCastException e) {
            // o is assigned before coercion, so the warning shows the raw cell value that failed
            // to cast.
            System.err.println("Warning in TAB." + toString() + ": unable to cast value [" + o + "] to an integer. Using default.");
        }

        // Reached on a null cell, on an ArrayIndexOutOfBoundsException from the lookup (ignored
        // silently) or after the cast warning.
        return (Integer) def;
    }

    public String getString(int row, Dataset ds) {
        if (type != String.class)
            throw new IllegalArgumentException("Wrong type for TAB." + toString() + ": " + type);

        Object o = null;

        try {
            // Strings go through TypeUtilities.toString rather than coerce, so any non-null cell
            // becomes text.
            o = ds.getValueAt(row, toString());
            if (o != null)
                return TypeUtilities.toString(o);
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (ClassCastException e) {
            System.err.println("Warning in TAB." + toString() + ": unable to cast value [" + o + "] to a string. Using default.");
        }

        return (String) def;
    }

    public float getFloat(int row, Dataset ds) {
        if (type != Float.class)
            throw new IllegalArgumentException("Wrong type for TAB." + toString() + ": " + type);

        Object o = null;

        try {
            o = ds.getValueAt(row, toString());
            if (o != null)
                return (Float) TypeUtilities.coerce(o, Float.class);
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (ClassCastException e) {
            System.err.println("Warning in TAB." + toString() + ": unable to cast value [" + o + "] to a float. Using default.");
        }

        return (Float) def;
    }

    /**
     * As with the other getters, a null cell yields the default, so a blank flag column keeps
     * USE_SELECTED_GRADIENT and USE_UNSELECTED_GRADIENT false.
     */
    public boolean getBoolean(int row, Dataset ds) {
        if (type != Boolean.class)
            throw new IllegalArgumentException("Wrong type for TAB." + toString() + ": " + type);

        Object o = null;

        try {
            o = ds.getValueAt(row, toString());
            if (o != null)
                return (Boolean) TypeUtilities.coerce(o, Boolean.class);
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (ClassCastException e) {
            System.err.println("Warning in TAB." + toString() + ": unable to cast value [" + o + "] to a boolean. Using default.");
        }

        return (Boolean) def;
    }

    public Color getColor(int row, Dataset ds) {
        if (type != Color.class)
            throw new IllegalArgumentException("Wrong type for TAB." + toString() + ": " + type);

        Object o = null;

        try {
            // The renderer casts HOVER_COLOR and the background attributes to Color, so a cell
            // that coerces to a different class falls to the default here through the
            // ClassCastException branch.
            o = ds.getValueAt(row, toString());
            if (o != null)
                return (Color) TypeUtilities.coerce(o, Color.class);
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (ClassCastException e) {
            System.err.println("Warning in TAB." + toString() + ": unable to cast value [" + o + "] to a color. Using default.");
        }

        return (Color) def;
    }
}

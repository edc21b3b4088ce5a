// Stand-in for the host platform: the attributes of a chart Y axis, each a dataset column (named after the constant) with a default value and type.
package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;

public enum AxisAttribute {
    NAME("Name", "Default Axis"),
    LABEL("Label", ""),
    COLOR("Color", Color.BLACK),
    AUTO_RANGE("Auto Range", Boolean.TRUE),
    LOWER_BOUND("Lower Bound", 0.0d),
    UPPER_BOUND("Upper Bound", 100.0d),
    /** "Left" or "Right"; used when axes are not positioned automatically. */
    POSITION("Position", "Left");

    private final String desc;
    private final Object def;
    private final Class<?> type;

    AxisAttribute(String desc, Object def) {
        this.desc = desc;
        this.def = def;
        this.type = def.getClass();
    }

    public String getName() {
        return desc;
    }

    public Object getDefault() {
        return def;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * The value of this attribute's column in the given row, coerced to the attribute's type; the
     * default when the column is missing, the cell is null or the value does not coerce.
     */
    public Object getObject(int row, Dataset ds) {
        try {
            Object o = ds.getValueAt(row, toString());
            if (o != null) {
                return TypeUtilities.coerce(o, type);
            }
        } catch (ArrayIndexOutOfBoundsException | ClassCastException ignored) {
            // missing column or a value of another type: the default applies
        }
        return def;
    }

    public String getString(int row, Dataset ds) {
        return TypeUtilities.toString(getObject(row, ds));
    }
}

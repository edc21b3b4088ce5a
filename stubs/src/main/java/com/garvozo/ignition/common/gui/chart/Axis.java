// Stand-in for the host platform: one configured chart Y axis, a map of its attribute values; axes sort by name.
package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

public class Axis implements Comparable<Axis> {
    private final Map<AxisAttribute, Object> attributes = new EnumMap<>(AxisAttribute.class);

    /** An axis with every attribute at its default. */
    public Axis() {
        for (AxisAttribute attr : AxisAttribute.values()) {
            attributes.put(attr, attr.getDefault());
        }
    }

    /** The axis described by one row of an axes dataset. */
    public Axis(Dataset ds, int row) {
        for (AxisAttribute attr : AxisAttribute.values()) {
            attributes.put(attr, attr.getObject(row, ds));
        }
    }

    public Axis(Axis copy) {
        attributes.putAll(copy.attributes);
    }

    public Object get(AxisAttribute attr) {
        return attributes.get(attr);
    }

    public void set(AxisAttribute attr, Object value) {
        attributes.put(attr, value);
    }

    public String getString(AxisAttribute attr) {
        return (String) attributes.get(attr);
    }

    public boolean getBoolean(AxisAttribute attr) {
        return (Boolean) attributes.get(attr);
    }

    public double getDouble(AxisAttribute attr) {
        return ((Number) attributes.get(attr)).doubleValue();
    }

    public Color getColor(AxisAttribute attr) {
        return (Color) attributes.get(attr);
    }

    @Override
    public int compareTo(Axis o) {
        String mine = getString(AxisAttribute.NAME);
        String theirs = o.getString(AxisAttribute.NAME);
        return (mine == null ? "" : mine).compareToIgnoreCase(theirs == null ? "" : theirs);
    }

    @Override
    public String toString() {
        return "Axis[" + getString(AxisAttribute.NAME) + "]";
    }
}

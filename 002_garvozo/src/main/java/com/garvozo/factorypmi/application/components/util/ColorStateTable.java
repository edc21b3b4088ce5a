package com.garvozo.factorypmi.application.components.util;

import java.awt.Color;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Translates numbers to colors: an ascending table of thresholds, each with a color state, and a
 * fallback. A number gets the state of the greatest threshold it is greater than or equal to; a
 * number below every threshold (or no number) gets the fallback. Thresholds of any number type are
 * compared by their values.
 */
public class ColorStateTable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Compares by double value, so Integer 5 and Double 5.0 are the same threshold. Longs or
     * BigDecimals that round to the same double also collide. The intersection cast keeps the
     * comparator, and so the TreeMap, serializable.
     */
    private static final Comparator<Number> BY_VALUE =
        (Comparator<Number> & Serializable) (a, b) -> Double.compare(a.doubleValue(), b.doubleValue());

    private TreeMap<Number, ColorState> states = new TreeMap<>(BY_VALUE);
    private ColorState fallback = new ColorState(Color.white);

    public ColorStateTable() {
        // A new table has one threshold, at 0 and white; negative numbers get the fallback.
        states.put(0, new ColorState(Color.white));
    }

    /** A copy of the table: its thresholds and copies of its states. */
    public ColorStateTable(ColorStateTable table) {
        for (Map.Entry<Number, ColorState> e : table.states.entrySet()) {
            states.put(e.getKey(), new ColorState(e.getValue()));
        }
        // The fallback may be null, and lookups below every threshold then return null.
        fallback = table.fallback == null ? null : new ColorState(table.fallback);
    }

    /** The thresholds and their states, in ascending order; changes to it change the table. */
    public TreeMap<Number, ColorState> getStates() {
        return states;
    }

    public void setStates(TreeMap<Number, ColorState> states) {
        // Copies into a map ordered by value, whatever order the given map uses. Keys with equal
        // values keep only one entry.
        TreeMap<Number, ColorState> m = new TreeMap<>(BY_VALUE);
        if (states != null) {
            m.putAll(states);
        }
        this.states = m;
    }

    public ColorState getFallback() {
        return fallback;
    }

    public void setFallback(ColorState fallback) {
        this.fallback = fallback;
    }

    /** The state of the greatest threshold the number is at or above; the fallback for null or a lower number. */
    public ColorState getColorStateForNumber(Number number) {
        // NaN sorts above every value under Double.compare, so without this check it would get the
        // top state; here it gets the fallback.
        if (number == null || Double.isNaN(number.doubleValue())) {
            return fallback;
        }
        // With thresholds 0 and 50, 49.9 gets 0's state, 50 gets 50's state and -1 gets the
        // fallback.
        Map.Entry<Number, ColorState> e = states.floorEntry(number);
        return e == null ? fallback : e.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColorStateTable)) return false;
        ColorStateTable other = (ColorStateTable) o;
        return states.equals(other.states) && Objects.equals(fallback, other.fallback);
    }

    @Override
    public int hashCode() {
        return Objects.hash(states, fallback);
    }

    @Override
    public String toString() {
        return "ColorStateTable" + states + ", fallback " + fallback;
    }
}

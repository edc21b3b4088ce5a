package com.garvozo.factorypmi.application.components.chart.easychart;

/**
 * The kinds of easy chart pens, each configured by its own dataset on the chart. The declaration
 * order is the order pens of different kinds sort in.
 */
public enum PenType {
    /** A pen whose data comes from a database table. */
    DB,
    /** A pen whose data comes from tag history. */
    Tag,
    /** A pen computed by a function, from other pens or on its own. */
    Calculated
}

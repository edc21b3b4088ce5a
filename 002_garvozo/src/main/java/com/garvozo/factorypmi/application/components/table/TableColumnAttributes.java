package com.garvozo.factorypmi.application.components.table;

import java.io.Serializable;

import javax.swing.SwingConstants;

/**
 * Holds the attributes for a specific column.
 */
public class TableColumnAttributes implements SwingConstants, Serializable {


    /**
     * Sentinel meaning pick per type; -9 lies outside the SwingConstants values below, which these
     * constants mirror.
     */
    public static final int ALIGN_AUTO = -9;

    public static final int ALIGN_LEFT = 2;

    public static final int ALIGN_RIGHT = 4;

    public static final int ALIGN_CENTER = 0;

    public static final int ALIGN_BOTTOM = 3;

    public static final int ALIGN_TOP = 1;


    /**
     * The user specified text to show in the column header.
     */
    protected String label = "";

    /**
     * Whether the column is hidden from view.
     */
    protected boolean hidden = false;

    /**
     * Align the contents of the cell in the specified way --
     * either left, right, or centered
     */
    protected int horizontalAlignment = ALIGN_AUTO;

    /**
     * Align the contents of the cell in the specified way --
     * either top, bottom, or centered.
     */
    protected int verticalAlignment = ALIGN_CENTER;

    /**
     * The format used for displaying numeric values in this column,
     * as a DecimalFormat pattern.
     */
    protected String numberFormat = "#,##0.##";

    /**
     * The format used for displaying date values in this column.
     */
    protected String dateFormat = "MMM d, yyyy h:mm a";

    /**
     * Indicates whether values in this column are treated as booleans.
     */
    protected boolean treatAsBoolean = false;

    /**
     * The prefix to show in front of the value.
     */
    protected String prefix = "";

    /**
     * A suffix to show after the value.
     */
    protected String suffix = "";

    /**
     * Controls whether the column can be edited in the table
     */
    protected boolean editable = false;

    /**
     * Controls whether the user can sort by this column.
     */
    protected boolean sortable = true;

    /**
     * The order values set the position of each attribute in the editor, from label (1) to
     * treat-as-boolean (12).
     */
    @AttributeMeta(order = 11.0, dateFormat = true)
    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @AttributeMeta(order = 2.0)
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @AttributeMeta(order = 5.0, horizAlign = true)
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    @AttributeMeta(order = 1.0)
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @AttributeMeta(order = 10.0, numberFormat = true)
    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    @AttributeMeta(order = 12.0)
    public boolean isTreatAsBoolean() {
        return treatAsBoolean;
    }

    public void setTreatAsBoolean(boolean treatAsBoolean) {
        this.treatAsBoolean = treatAsBoolean;
    }

    @AttributeMeta(order = 6.0, vertAlign = true)
    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    @AttributeMeta(order = 8.0)
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @AttributeMeta(order = 9.0)
    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @AttributeMeta(order = 3.0)
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @AttributeMeta(order = 4.0)
    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }
}

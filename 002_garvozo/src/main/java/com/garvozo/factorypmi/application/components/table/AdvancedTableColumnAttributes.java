/*
 * Extends the base column attributes with three more bean properties: a filterable flag and a
 * wrap-text flag, both false by default, and a Locale that stays null until it is set. The two
 * flag getters carry AttributeMeta orders 4.1 and 6.1.
 */
package com.garvozo.factorypmi.application.components.table;

import java.util.Locale;

public class AdvancedTableColumnAttributes extends TableColumnAttributes {

    private boolean isFilterable = false;
    private boolean isWrapText = false;
    private Locale locale = null;

    public AdvancedTableColumnAttributes() {
        super();
    }


    /**
     * @see #setFilterable
     */
    @AttributeMeta(order = 4.1)
    public boolean isFilterable() {
        return isFilterable;
    }

    /**
     * @see #setWrapText
     */
    @AttributeMeta(order = 6.1)
    public boolean isWrapText() {
        return isWrapText;
    }

    public void setFilterable(boolean f) { isFilterable = f; }
    public void setWrapText(boolean flag) { isWrapText = flag; }

    /**
     * @see #setLocale
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}

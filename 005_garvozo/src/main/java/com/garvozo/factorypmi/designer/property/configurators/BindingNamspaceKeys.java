/*
 * String constants grouped by kind: database query settings, polling rate settings, the selected
 * property for property bindings, and the selected tag for tag bindings.
 */
package com.garvozo.factorypmi.designer.property.configurators;

public interface BindingNamspaceKeys {

    //database keys
    public final static String KEY_DSN = "dsn";
    public final static String KEY_SELECT = "selectQuery";
    public final static String KEY_UPDATE = "updateQuery";
    public final static String KEY_UPDATE_ENABLED = "updateEnabled";
    
    //polling keys
    public final static String KEY_RATE_MODE = "rateMode";
    public final static String KEY_RATE = "rate";
    
    //property binding keys
    public final static String KEY_SELECTED_PROPERTY = "selectedProperty";
    
    //tag binding keys
    public final static String KEY_SELECTED_TAG = "selectedTag";
}

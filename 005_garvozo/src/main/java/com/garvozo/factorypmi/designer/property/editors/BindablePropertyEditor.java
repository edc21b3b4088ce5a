package com.garvozo.factorypmi.designer.property.editors;

/**
 * A property editor whose binding support can be turned on or off.
 */
public interface BindablePropertyEditor
{
    /**
     * False hides the dynamic options button.
     */
    void setBindableEnabled(boolean b);
    boolean isBindableEnabled();
}

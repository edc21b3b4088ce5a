package com.garvozo.factorypmi.application.components.chart;

import java.beans.PropertyDescriptor;

/**
 * An interface for an object that has the ability to describe its own properties when
 * instantiated.
 */
public interface PropertySelfDescriber {

    /**
     * Return the set of PropertyDescriptors that describe this object. Used to provide
     * information to a PropertyEditor.
     *
     * @return the properties of this object
     */
    public PropertyDescriptor[] getProperties();

}

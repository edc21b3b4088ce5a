package com.garvozo.vision.api.client.binding;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;

import java.util.TreeMap;

/**
 * <p>An interface that is used to locate dynamic properties, so that properties can be
 * added, moved, etc. by designers</p>
 *
 */
public interface MutableDynamicPropertyProvider extends DynamicPropertyProvider {

    /**
     * Shared key string for the set of reserved property names. Everything that reads or writes
     * that set depends on this exact value.
     */
    public static final String RESERVED_SET_KEY = "reserved-property-names";

    /**
     * a tree map of Dynamic Property Descriptors
     * @return the tree map of dynamic property descriptors
     */
    public TreeMap <String, DynamicPropertyDescriptor> getDynamicProps();

    /**
     *
     * @param props the tree map of dynamic property descriptors
     */
    public void setDynamicProps(TreeMap <String, DynamicPropertyDescriptor> props);
}

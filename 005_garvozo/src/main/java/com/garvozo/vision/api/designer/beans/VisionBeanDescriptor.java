/*
 * A BeanDescriptor with no customizer class that stores extra designer metadata under the string
 * keys below, using the descriptor's attribute table. Customizer descriptors are stored there as
 * an array.
 */
package com.garvozo.vision.api.designer.beans;

import java.beans.BeanDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VisionBeanDescriptor extends BeanDescriptor {
    public static final String FOREGROUND_PROPERTY_KEY = "foregroundColorProperty";
    public static final String BACKGROUND_PROPERTY_KEY = "backgroundColorProperty";

    public static final String CUSTOMIZER_KEY = "customizerDescriptorArray";

    public VisionBeanDescriptor(Class beanClass) {
        super(beanClass, null);
    }

    /**
     * Copies the stored array into a new mutable list, or returns null when nothing is stored. An
     * empty array gives an empty list, not null.
     */
    public List<CustomizerDescriptor> getCustomizerDescriptors() {
        List<CustomizerDescriptor> list = null;

        CustomizerDescriptor[] customizers =
                (CustomizerDescriptor[])getValue(CUSTOMIZER_KEY);

        if (customizers != null) {
            list = new ArrayList<CustomizerDescriptor>();
            Collections.addAll(list, customizers);
        }

        return list;
    }

    /**
     * Unlike getCustomizerDescriptors, this treats an empty array the same as having none.
     */
    public boolean hasCustomizerDescriptors() {
        CustomizerDescriptor[] customizers =
                (CustomizerDescriptor[])getValue(CUSTOMIZER_KEY);

        return customizers != null && customizers.length > 0;
    }
}

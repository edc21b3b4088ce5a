// Stand-in for the host platform: descriptor comparator (common.beans).
package com.garvozo.ignition.common.beans;

import java.beans.FeatureDescriptor;
import java.util.Comparator;

/**
 * Orders descriptors by their "displayOrder" attribute (the order a bean info added them); those
 * without one come after, and ties go by display name.
 */
public class DescriptorComparator implements Comparator<FeatureDescriptor> {
    public static final String DISPLAY_ORDER_KEY = "displayOrder";

    @Override
    public int compare(FeatureDescriptor a, FeatureDescriptor b) {
        Object oa = a.getValue(DISPLAY_ORDER_KEY);
        Object ob = b.getValue(DISPLAY_ORDER_KEY);
        if (oa instanceof Number && ob instanceof Number) {
            int c = Integer.compare(((Number) oa).intValue(), ((Number) ob).intValue());
            if (c != 0) {
                return c;
            }
        } else if (oa instanceof Number) {
            return -1;
        } else if (ob instanceof Number) {
            return 1;
        }
        String na = a.getDisplayName() == null ? "" : a.getDisplayName();
        String nb = b.getDisplayName() == null ? "" : b.getDisplayName();
        return na.compareToIgnoreCase(nb);
    }
}

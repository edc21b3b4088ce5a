/*
 * Interface for building a DynamicPropertyDescriptor from a name, description, type, value and
 * drop-target flag; DPDProxy uses it to create descriptors.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;

public interface DPDCreator {
	public DynamicPropertyDescriptor create(String name, String desc, Class type, Object value, boolean dropTarget);
}

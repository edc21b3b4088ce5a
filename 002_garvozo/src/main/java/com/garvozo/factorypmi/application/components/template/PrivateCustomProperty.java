/*
 * Describes a component-internal custom property: the full constructor sets name, description,
 * type and initial value, marks it preferred, not expert and not hidden, and files it under the
 * internal-properties category.
 */
package com.garvozo.factorypmi.application.components.template;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;

/**
 * This is a internal property of the component.
 */
public class PrivateCustomProperty extends DynamicPropertyDescriptor {
	public static final String CAT_CUSTOM_PRIVATE = "Internal Properties";

	public PrivateCustomProperty() {
		// The no-argument form yields an unnamed property of type Object with no value.
		this(null, null, Object.class, null);
	}

	public PrivateCustomProperty(String name, String shortDesc, Class propertyType, Object value) {
		setName(name);
		setShortDescription(shortDesc);
		setExpert(false);
		setPreferred(true);
		setHidden(false);
		setPropertyType(propertyType);
		setValue(value);
		setValue("prop.category", CAT_CUSTOM_PRIVATE);
	}
}

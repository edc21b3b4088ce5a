/*
 * Describes a public template parameter, built like the internal property descriptor but filed
 * under the template-parameters category and flagged not-bindable.
 */
package com.garvozo.factorypmi.application.components.template;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;

/**
 * This is a public parameter of the template.
 */
public class PublicCustomProperty extends DynamicPropertyDescriptor {
	public static final String CAT_CUSTOM_PUBLIC = "Template Parameters";

	public PublicCustomProperty() {
		this(null, null, Object.class, null);
	}

	public PublicCustomProperty(String name, String shortDesc, Class propertyType, Object value) {
		setName(name);
		setShortDescription(shortDesc);
		setExpert(false);
		setPreferred(true);
		setHidden(false);
		setPropertyType(propertyType);
		setValue(value);
		setValue("prop.category", CAT_CUSTOM_PUBLIC);
		// TemplateHolder sets this flag back to false on the descriptors it exposes in the
		// Designer.
		setValue("not-bindable", Boolean.TRUE);
	}
}

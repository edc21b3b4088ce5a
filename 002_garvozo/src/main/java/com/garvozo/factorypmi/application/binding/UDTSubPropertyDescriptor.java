/*
 * Describes one member of a UDT-valued property for bean introspection. Its name is
 * base::member.path, its display name is the member's item name, and its type is resolved from the
 * UDTProperty the base descriptor currently holds.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.beans.FeatureDescriptor;

public class UDTSubPropertyDescriptor extends FeatureDescriptor
{
	FeatureDescriptor baseProperty;

	TagPath path;

	public UDTSubPropertyDescriptor(FeatureDescriptor baseProperty, TagPath path)
	{
		setName(baseProperty.getName() + "::" + path.toStringPartial().replace('/', '.'));
		setDisplayName(path.getItemName());

		this.baseProperty = baseProperty;
		this.path = path;
	}

	/**
	 * Casts the base to DynamicPropertyDescriptor. A null or non-UDT value yields Object.
	 */
	public Class<?> getPropertyType()
	{
		Object value = ((DynamicPropertyDescriptor) baseProperty).getValue();

		if (value instanceof UDTProperty)
			return ((UDTProperty) value).getType(path);
		else
			return Object.class;
	}

	public FeatureDescriptor getBaseProperty()
	{
		return baseProperty;
	}

	public TagPath getPath()
	{
		return path;
	}
}

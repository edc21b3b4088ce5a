/*
 * Describes a custom user property as a beans FeatureDescriptor with a name, description, declared
 * type, current value and drop-target flag, always filed under "Custom Properties" through the
 * "prop.category" attribute. Setting a value coerces it to the declared type. A UDTProperty value
 * also has its qualified type rewritten into a type path.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.beans.FeatureDescriptor;

/**
 * Provides all of the specific information necessary for a dynamic user property.
 */
public class DynamicPropertyDescriptor extends FeatureDescriptor {

	public static final String CAT_DYNAMIC = "Custom Properties";

	Class<?> propertyType;
	Object value = null;
	boolean dropTarget = false;

	public DynamicPropertyDescriptor() {
		this(null, null, Object.class);
	}

	public DynamicPropertyDescriptor(String name, String shortDesc, Class propertyType) {
		this(name, shortDesc, propertyType, null);
	}

	/**
	 * setPropertyType must run before setValue, because coercion targets propertyType. The
	 * one-argument setValue is this class's own value, separate from the named attribute set on
	 * the last line.
	 */
	public DynamicPropertyDescriptor(String name, String shortDesc, Class propertyType, Object value) {
		setName(name);
		setShortDescription(shortDesc);
		setExpert(false);
		setPreferred(true);
		setHidden(false);
		setPropertyType(propertyType);
		setValue(value);

		setValue("prop.category", CAT_DYNAMIC);
	}

	public Class getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(Class type) {
		propertyType = type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Null clears the value without coercion; changing propertyType later does not re-coerce a
	 * value already stored.
	 */
	public void setValue(Object newValue) {
		if (newValue != null) {
			// Perform type coercion so that we do not get class cast errors.
			value = TypeUtilities.coerce((Object) newValue, propertyType);

			if (value instanceof UDTProperty) {
				UDTProperty prop = (UDTProperty) value;
				TagPath path = prop.getQualifiedType();
				// A path that is not already a type path is rebuilt: it keeps the original source
				// and appends the type-path form of the old path.
				if (!TagConstants.isTypePath(path)) {
					BasicTagPath newPath = new BasicTagPath(path.getSource());
					path = BasicTagPath.append(newPath, TagConstants.makeTypePath(path));
					prop.setQualifiedType(path);
				}
			}
		} else {
			value = null;
		}
	}

	public boolean isDropTarget() {
		return dropTarget;
	}

	public void setDropTarget(boolean dropTarget) {
		this.dropTarget = dropTarget;
	}

	public String toString() {
		return getName();
	}

}

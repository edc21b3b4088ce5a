/*
 * Contract for components with user-defined properties: list their descriptors, test whether a
 * name exists, and read or write values by name.
 */
package com.garvozo.factorypmi.application.binding;

public interface DynamicPropertyProvider {

	public abstract void setPropertyValue(String propName, Object value) throws ClassCastException;
	
	public abstract Object getPropertyValue(String propName);
	
	public abstract DynamicPropertyDescriptor[] getProperties();
	
	public abstract boolean isPropertyDefined(String propName);
	
}

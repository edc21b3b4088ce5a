/*
 * Builds, once and on demand, the java.beans property descriptors that a subclass declares.
 * getProperties creates a scratch list and calls the subclass's initProperties, which registers
 * each property through addProp or addEnumProp, then caches the list as an array.
 */
package com.garvozo.factorypmi.application.components.chart;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to use for any PropertySelfDescriber.
 */
public abstract class AbstractPropertySelfDescriber implements PropertySelfDescriber {
	protected PropertyDescriptor[] properties = null;
	
	private List<PropertyDescriptor> tempProps;
	
	
	public AbstractPropertySelfDescriber() {
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		// Generate the property descriptors if they are needed
		if(properties == null) {
			// tempProps exists only while initProperties runs, so addProp and addEnumProp work
			// only when they are called from inside it.
			tempProps = new ArrayList<PropertyDescriptor>();
			initProperties();
			properties = tempProps.toArray (new PropertyDescriptor[tempProps.size()]);
			tempProps = null;	
		}
		return properties;
	}

	protected abstract void initProperties();
	
	protected void addProp(String name, String display, Object declaringClass) {
		addProp(name, display, "", declaringClass);
	}
	
	protected void addProp(String name, String display, String shortDesc, Object declaringClass) {
		PropertyDescriptor prop = null;
    	try {
    		// The descriptor is looked up on the runtime class of declaringClass, which needs a
    		// matching getter and setter; on IntrospectionException the trace is printed and the
    		// property is skipped.
    		prop = new PropertyDescriptor (name, declaringClass.getClass());
			prop.setDisplayName(display);
			prop.setShortDescription(shortDesc);
			prop.setValue("not-bindable", Boolean.TRUE);
			tempProps.add(prop);
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
	}
	
	protected void addEnumProp(String name, String display, String desc, Object declaringClass, int[] values, String[] names) {		
		PropertyDescriptor prop = null;
    	try {
    		prop = new PropertyDescriptor (name, declaringClass.getClass());
			prop.setDisplayName(display);
			prop.setShortDescription(desc);
			prop.setValue("not-bindable", Boolean.TRUE);
			 
			// This is thrown out of the method, since only IntrospectionException is caught.
			if(values.length != names.length) {
				throw new IllegalArgumentException("Bad input to add enumerated property.");
			} 
			Object dummy = new Object();
			// The array holds flat triples of name, Integer value and a shared placeholder, so
			// values {0,1} with names {"A","B"} give {"A",0,dummy,"B",1,dummy}.
			Object[] enumArray = new Object[values.length*3];
			for(int i=0; i<values.length; i++) {
				enumArray[i*3] = names[i];
				enumArray[i*3+1] = new Integer(values[i]);
				enumArray[i*3+2] = dummy;
			}
			prop.setValue("enumerationValues", enumArray);
			tempProps.add(prop);
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Lists the five search categories, and toString gives each one a spaced display label such as
 * "Component Properties".
 */
package com.garvozo.factorypmi.designer.search;

public enum VisionSearchCategories {

	ComponentProperties,
	PropertyBindings,
	Scripts,
	Security,
	CustomMethods;
	
	public String toString() {
		switch(this) {
		case ComponentProperties:
			return "Component Properties";
		case PropertyBindings:
			return "Property Bindings";
		case Scripts:
			return "Scripts";
		case Security:
			return "Security";
		case CustomMethods:
			return "Custom Methods";
		}
		return "unknown";
	}
}

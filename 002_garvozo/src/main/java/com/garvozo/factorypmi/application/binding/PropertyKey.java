/*
 * Pairs a component with one of its property names so the pair can serve as a key. Equality needs
 * both parts to match, while the hash comes from the component alone.
 */
package com.garvozo.factorypmi.application.binding;

import java.awt.Component;

public class PropertyKey {
	private Component component;
	private String propertyName;

	public PropertyKey() {
		this(null, null);
	}

	public PropertyKey(Component component, String propertyName) {
		this.component = component;
		this.propertyName = propertyName;
	}

	public Component getComponent() {
		return component;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	@Override
	public String toString() {
		return component.getName() + "." + propertyName;
	}

	@Override
	public boolean equals(Object obj) {
		// A key whose component or name is null equals no object, not even itself.
		if (component == null || propertyName == null) {
			return false;
		}

		if (obj instanceof PropertyKey) {
			PropertyKey pk = (PropertyKey) obj;
			return component.equals(pk.getComponent()) && propertyName.equals(pk.getPropertyName());
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses the component only, which keeps it consistent with equals; keys for different
		// properties of the same component share a hash.
		return component.hashCode();
	}
}

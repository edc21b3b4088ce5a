package com.garvozo.factorypmi.application.binding;

/**
 * Common interface for a type that will provide updates on property value changes.
 */
public interface PropertyAdapter extends Adapter {
	String getTargetPropertyName();

	void setTargetPropertyName(String targetPropertyName);

	/**
	 * Return the kind of source this property is bound to.
	 *
	 * @return The reference type
	 */
	PAType getReferenceType();

	/**
	 * Kinds of source a bound property can take its value from.
	 */
	public enum PAType {
		PROPERTY,

		/**
		 * Property that is bound to a value from the database
		 */
		DB,

		/**
		 * Property that is bound to a value from a tag
		 */
		TAG,

		/**
		 * Any other kind of source
		 */
		OTHER,
	}
}

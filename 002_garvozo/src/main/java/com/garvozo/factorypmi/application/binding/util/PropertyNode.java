package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.beans.FeatureDescriptor;

import javax.swing.JComponent;

/**
 * One property of a designer component, addressed by path, with qualified read and typed write.
 */
public interface PropertyNode
{
	/**
	 * Gets the designer component that holds the property.
	 * @return the designer component.
	 */
	public JComponent getParent();

	/**
	 * Gets information about the property.
	 * @return information about the property.
	 */
	public FeatureDescriptor getProperty();

	/**
	 * Gets the qualified value of the node.
	 * @return the qualified value of the node.
	 */
	public QualifiedValue getQValue();


	/**
	 * Gets the type of the property.
	 * @return the type of the property.
	 */
	public Class<?> getType();

	/**
	 * Gets the path of this property in the form &lt;component path&gt;.&lt;property name&gt;.
	 *
	 * @return a component path.
	 */
	public String getPath();

	/**
	 * Sets the value of the node.
	 * @param value the new value.
	 */
	public void setValue(Object value) throws Exception;
}

/*
 * Adapts one dynamic property of a component into a PropertyNode. Reads go to the descriptor and
 * to the component's overlay quality, and writes go back through the component as a
 * DynamicPropertyProvider. The path is built from the enclosing BindingRoot.
 */
package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.beans.FeatureDescriptor;

import javax.swing.JComponent;

public class DynamicPropertyNode implements PropertyNode
{

	DynamicPropertyDescriptor dpd;
	JComponent parent;


	/**
	 * The provider is cast to JComponent here, so a provider that is not a JComponent fails with
	 * ClassCastException when the node is built.
	 */
	public DynamicPropertyNode(DynamicPropertyDescriptor property, DynamicPropertyProvider parent) {

		this.parent = (JComponent) parent;
		this.dpd = property;
	}


	public boolean equals(Object o) {

		if (o instanceof DynamicPropertyNode) {
			DynamicPropertyNode other = (DynamicPropertyNode) o;
			return this.parent == other.parent && this.dpd.equals(other.dpd);
		}

		return false;
	}


	public JComponent getParent() {

		return parent;
	}


	public FeatureDescriptor getProperty() {

		return dpd;
	}


	public Class<?> getType() {

		return dpd.getPropertyType();
	}


	public QualifiedValue getQValue() {

		// Pairs the descriptor's current value with the quality that OverlayUtility reports for
		// this component and property name.
		return new BasicQualifiedValue(dpd.getValue(), OverlayUtility.getQuality(parent, dpd.getName()));
	}


	public void setValue(Object value) throws Exception {

		if (value != null) {
			Class<?> type = this.getType();
			// This is an exact class test: an Integer given for a Double property, or a subclass
			// of the property type, goes through TypeUtilities.coerce, while null skips coercion
			// and is passed on as is.
			if (value.getClass() != type) {
				value = TypeUtilities.coerce(value, type);
			}
		}

		((DynamicPropertyProvider) parent).setPropertyValue(this.dpd.getName(), value);
	}


	public String toString() {

		return dpd.getName();
	}

	public String getPath() {

		BindingRoot window = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, parent);
		// Returns null when the component is not inside a BindingRoot; otherwise the path is the
		// component path, a dot, and the property name.
		if (window == null) {
			return null;
		}

		return window.getPathForComponent(parent) + "." + dpd.getName();
	}

}

package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.interchange.NamedQueryBindingConfig;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.designer.model.DesignerContext;

import javax.swing.JButton;

/**
 * Common interface for configurators of legacy database bindings that can be converted to
 * named queries. Implementations supply the creation of the named queries.
 */
public interface LegacyDBConfigurator {
	
	/**
	 * Builds the select query and, when an update statement is given, its update counterpart,
	 * together with the binding config that uses them.
	 */
	NamedQueryBindingWrapper createNamedQueries(String selectStatement, String updateStatement);
	
	DesignerContext getContext();
	
	/**
	 * Whether the current binding defines an update statement to convert.
	 */
	boolean hasUpdateQuery();
	
	void addConvertButton(JButton button);
	
	/**
	 * Whether this kind of binding can write back at all, as opposed to having an update
	 * configured now.
	 */
	boolean hasUpdateSupport();
	
	interface NamedQueryBindingWrapper {
		public NamedQuery getSelect();
		
		public NamedQuery getUpdate();
		
		public NamedQueryBindingConfig getConfig();
	}
}

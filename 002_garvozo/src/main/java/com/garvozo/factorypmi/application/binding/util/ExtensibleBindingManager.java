package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.QueryAlarmJournalBinding;
import com.garvozo.factorypmi.application.binding.QueryAlarmStatusBinding;
import com.garvozo.factorypmi.application.binding.QueryAlertHistoryBinding;
import com.garvozo.factorypmi.application.binding.QueryAlertStatusBinding;
import com.garvozo.factorypmi.application.binding.QueryAuditLogBinding;
import com.garvozo.vision.api.client.binding.BindingType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager for additional binding types.
 * 
 * Extensible bindings are those bindings that are outside the core bindings of 
 * Vision such as tag, component, indirect and expression. They are intended 
 * for extending the core Vision product to additional functionality.
 */
public class ExtensibleBindingManager {
	
	/**
	 * Keyed by each binding's type key, which must be unique.
	 */
	private Map<String, BindingType> extensibleBindings;
	
	/**
	 * Registers the built-in query bindings; adding any of their types again later throws.
	 */
	public ExtensibleBindingManager() {
		extensibleBindings = new HashMap<String, BindingType>();
		addExtensibleBindingType(new QueryAuditLogBinding());
		addExtensibleBindingType(new QueryAlarmStatusBinding());
		addExtensibleBindingType(new QueryAlarmJournalBinding());
		addExtensibleBindingType(new QueryAlertStatusBinding());
		addExtensibleBindingType(new QueryAlertHistoryBinding());
	}
	
	/**
	 * Add an extensible binding type to the list of available extensible binding
	 * types.
	 * @param binding the binding type to register.
	 * @throws IllegalArgumentException if a binding type with the same key is already registered.
	 */
	public void addExtensibleBindingType(BindingType binding) {
		// Duplicates are found by type key, but the message shows the title key.
		if (extensibleBindings.containsKey(binding.getTypeKey())) {
			throw new IllegalArgumentException("Binding type \"" + binding.getTitleKey() + "\" already registered.");
		}
		extensibleBindings.put(binding.getTypeKey(), binding);
	}
	
	/**
	 * Get the list of all extensible bindings.
	 * @return an unmodifiable view of the registered binding types.
	 */
	public Collection<BindingType> getExtensibleBindings(){
		// Read-only live view: later registrations show up in it, and iteration order follows the
		// HashMap, not registration order.
		return Collections.unmodifiableCollection(extensibleBindings.values());
	}
	
	public BindingType getBindingType(String bindingTypeKey) {
		// Returns null for an unknown key.
		return extensibleBindings.get(bindingTypeKey);
	}
	
}

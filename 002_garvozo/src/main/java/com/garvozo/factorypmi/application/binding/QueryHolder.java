/*
 * Builds a query string from an ordered array of nodes and tracks named query parameters taken
 * from dynamic nodes and a static map. Each node is literal text, a bound property or a tag.
 * Property change events are passed to each node's property descriptor, and tag listeners are
 * started and stopped with this holder as their interaction listener. On a child update the text
 * is regenerated, and the registered listener gets a "query" event if the text or the parameter
 * map changed. setNodes must be called before any method that walks nodes.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.TagListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryHolder implements InteractionListener {
	
	/**
	 * Cached last generated text; stays null until getQuery or childInteractionUpdated fills it.
	 */
	protected String query = null;
	
	protected QueryNode[] nodes;
	
	protected NamedQueryNode[] dynamicNamedQueryParams;
	
	protected Map<String, Object> staticNamedQueryParams;
	
	/**
	 * Last parameter map seen by namedQueryParamsUpdated; it starts null, so the first comparison
	 * always counts as a change.
	 */
	protected Map<String, Object> oldNamedQueryParams;
	
	protected PropertyChangeListener listener;
	
	/**
	 * Shows bound nodes by path in braces and literal text as is, e.g. a literal "WHERE id = "
	 * then a property with path "Root.id" gives "WHERE id = {Root.id}".
	 */
	public String getBindingRepresentation() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < nodes.length; i++) {
			sb.append(nodes[i].toBindingRepresentationString());
		}
		return sb.toString();
	}
	
	/**
	 * Unlike getBindingRepresentation, this joins the nodes' current values rather than their
	 * paths.
	 */
	private String generateQuery() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < nodes.length; i++) {
			sb.append(nodes[i].toString());
		}
		return sb.toString();
	}
	
	/**
	 * Dynamic values are stored as their string form. Static entries are added last, so a static
	 * value replaces a dynamic one of the same name; among duplicate dynamic names the later node
	 * wins.
	 */
	public Map<String, Object> getNamedQueryParams() {
		Map<String, Object> nqParams = new HashMap<String, Object>();
		
		// Fill nqParams with both kinds of nqParam
		if (this.dynamicNamedQueryParams != null) {
			for (int i = 0; i < this.dynamicNamedQueryParams.length; i++) {
				nqParams.put(this.dynamicNamedQueryParams[i].getParamName(), this.dynamicNamedQueryParams[i].toString());
			}
		}

		if (staticNamedQueryParams != null) {
			nqParams.putAll(staticNamedQueryParams);
		}

		return nqParams;
	}
	
	/**
	 * Dynamic parameters may be null, but nodes may not, or the first loop throws.
	 */
	void dispatchPropertyChangeEvent(PropertyChangeEvent evt) {
		for(int i = 0; i < nodes.length; i++) {
			if(nodes[i].getProperty() != null)
				nodes[i].getProperty().propertyChange(evt);
		}
		if (this.dynamicNamedQueryParams != null) {
			for(int i = 0; i < this.dynamicNamedQueryParams.length; i++) {
				if(this.dynamicNamedQueryParams[i].getProperty() != null)
					this.dynamicNamedQueryParams[i].getProperty().propertyChange(evt);
			}
		}
	}
	
	/**
	 * Descriptors from nodes come first, then those from dynamic parameters; nodes without a
	 * property are skipped.
	 */
	public InteractionDescriptor[] getInteractions() {
		ArrayList<PropertyListenerDescriptor> descriptors = new ArrayList<PropertyListenerDescriptor>();
		for(int i = 0; i < nodes.length; i++) {
			if(nodes[i].getProperty() != null)
				descriptors.add(nodes[i].getProperty());
		}
		if (this.dynamicNamedQueryParams != null) {
			for(int i = 0; i < this.dynamicNamedQueryParams.length; i++) {
				if(this.dynamicNamedQueryParams[i].getProperty() != null)
					descriptors.add(this.dynamicNamedQueryParams[i].getProperty());
			}
		}
		InteractionDescriptor[] interactions = descriptors.toArray(new InteractionDescriptor[descriptors.size()]);
		return interactions;
	}
	
	/**
	 * This holder is handed to each tag listener as its interaction listener.
	 */
	public void startup(CommonContext context) {
		for(int i = 0; i < nodes.length; i++) {
			if(nodes[i].getTagListener() != null)
				nodes[i].getTagListener().startup(context, this);
		}
		if (this.dynamicNamedQueryParams != null) {
			for(int i = 0; i < this.dynamicNamedQueryParams.length; i++) {
				if(this.dynamicNamedQueryParams[i].getTagListener() != null)
					this.dynamicNamedQueryParams[i].getTagListener().startup(context, this);
			}
		}
	}
	
	/**
	 * Stops the same tag listeners that startup started, in the same order.
	 */
	public void shutdown() {
		for(int i = 0; i < nodes.length; i++) {
			if(nodes[i].getTagListener() != null)
				nodes[i].getTagListener().shutdown();
		}
		if (this.dynamicNamedQueryParams != null) {
			for(int i = 0; i < this.dynamicNamedQueryParams.length; i++) {
				if(this.dynamicNamedQueryParams[i].getTagListener() != null)
					this.dynamicNamedQueryParams[i].getTagListener().shutdown();
			}
		}
	}
	
	public static class QueryNode {
		String string;
		PropertyListenerDescriptor property;
		TagListener tagListener;
		
		/**
		 * A property takes precedence over a tag, and literal text is used only when neither is
		 * set.
		 */
		public String toString() {
			if(property != null) {
				Object o = property.getQValue();
				return objToStr(o);
				
			} else if(tagListener != null) {
				return objToStr(tagListener.getTagQualifiedValue().getValue());
			}
			return string;
		}
		
		public String toBindingRepresentationString() {
			if(property != null) {
				return "{" + property.getPath() + "}";
			} else if(tagListener != null) {
				return "{" + tagListener.getTagPath() + "}";
			}
			return string;
		}
		
		/**
		 * Unwraps one QualifiedValue, then maps true to "1", false to "0" and null to an empty
		 * string before converting.
		 */
		private String objToStr(Object obj) {
			if(obj instanceof QualifiedValue)
				obj = ((QualifiedValue)obj).getValue();
			if(obj instanceof Boolean)
				obj = (((Boolean)obj).booleanValue() ? "1" : "0");
			if (obj == null)
				obj = "";
			return TypeUtilities.toString(obj);
		}
		
		public PropertyListenerDescriptor getProperty() { return property; }
		public String getString() { return string; }
		
		public void setProperty(PropertyListenerDescriptor pListenerDescriptor) { this.property = pListenerDescriptor; }
		public void setString(String string) { this.string = string; }

		public TagListener getTagListener() {
			return tagListener;
		}

		public void setTagListener(TagListener tagListener) {
			this.tagListener = tagListener;
		}
		
	}
	
	// A query node whose value is passed as the named query parameter paramName.
	public static class NamedQueryNode extends QueryNode {
		String paramName;
		
		public String getParamName() {
			return this.paramName;
		}
		
		public void setParamName(String paramName) {
			this.paramName = paramName;
		}
	}

	public PropertyChangeListener getListener() {
		return listener;
	}
	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Synchronized with getQuery so the cached text is not regenerated concurrently. On the first
	 * call oldQuery is null, so the text counts as changed. Because of the short-circuit, the
	 * parameter snapshot is only compared and refreshed when the text is unchanged.
	 */
	public synchronized void childInteractionUpdated() {
		String oldQuery = query;
		query = generateQuery();
		if((!query.equals(oldQuery) || namedQueryParamsUpdated()) && getListener() != null) {
			getListener().propertyChange(new PropertyChangeEvent(this, "query", oldQuery, query));
		}
	}
	
	/**
	 * Replaces the snapshot only when the new map differs, so equal maps keep the earlier
	 * instance.
	 */
	private boolean namedQueryParamsUpdated() {
		Map<String, Object> newNamedQueryParams = getNamedQueryParams();
		if (!newNamedQueryParams.equals(oldNamedQueryParams)) {
			oldNamedQueryParams = newNamedQueryParams;
			return true;
		}
		return false;
	}
	
	public QueryNode[] getNodes() {
		return nodes;
	}

	/**
	 * Generates the text lazily on first request and returns the cached value after that.
	 */
	public synchronized String getQuery() {
		if(query == null)
			query = generateQuery();
		return query;
	}

	public void setNodes(QueryNode[] nodes) {
		this.nodes = nodes;
	}

	
	public void setDynamicNamedQueryParams(NamedQueryNode[] dynamicNamedQueryParams) {
		this.dynamicNamedQueryParams = dynamicNamedQueryParams;
	}
	
	public void setStaticNamedQueryParams(Map<String, Object> staticNamedQueryParams) {
		this.staticNamedQueryParams = staticNamedQueryParams;
	}
}

/*
 * Exposes the default tag provider name, read at construction and replaced with the new value of
 * each client-context property change named "defaultSQLTagsProviderName".
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DefaultTagProviderTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public DefaultTagProviderTag(ClientContext app) {
		super("DefaultTagProvider", DataType.String, app.getDefaultTagProviderName());
		app.addPropertyChangeListener("defaultSQLTagsProviderName", this);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		_setValue(evt.getNewValue());
	}
}

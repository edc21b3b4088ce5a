/*
 * Exposes the client's default datasource name, taken at construction and then replaced with the
 * new value of each "defaultDatasourceName" property change on the client context.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DefaultDatabaseTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public DefaultDatabaseTag(ClientContext app) {
		super("DefaultDatabase", DataType.String, app.getDefaultDatasourceName());
		app.addPropertyChangeListener("defaultDatasourceName", this);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		_setValue(evt.getNewValue());
	}
}

/*
 * Exposes the project name as a string tag, seeded at construction and replaced with the new value
 * of every "projectName" property change fired by the client context.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class AppNameTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public AppNameTag(ClientContext app) {
		super("ProjectName", DataType.String, app.getProject().getName());
		app.addPropertyChangeListener("projectName", this);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		_setValue(evt.getNewValue());
	}
}

/*
 * Publishes the project description as a string tag, seeded from the project at construction and
 * replaced by the new value of each "projectDescription" property change on the client context.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class AppDescriptionTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public AppDescriptionTag(ClientContext app) {
		super("ProjectDescription", DataType.String, app.getProject().getDescription());
		app.addPropertyChangeListener("projectDescription", this);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		_setValue(evt.getNewValue());
	}
}

/*
 * Exposes the project title as a string tag, seeded at construction and replaced with the new
 * value of every "projectTitle" property change fired by the client context.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class AppTitleTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public AppTitleTag(ClientContext app) {
		super("ProjectTitle", DataType.String, app.getProject().getTitle());
		app.addPropertyChangeListener("projectTitle", this);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		_setValue(evt.getNewValue());
	}
}

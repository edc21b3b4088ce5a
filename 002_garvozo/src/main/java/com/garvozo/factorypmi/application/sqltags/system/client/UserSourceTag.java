package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The user source (authentication profile) the project's users log in with. Seeded from the
 * context, then replaced with the new value of each authProfileName change event.
 */
public class UserSourceTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public UserSourceTag(ClientContext app) {
		super("UserSource", DataType.String, app.getAuthProfileName());
		// Registered at construction and never removed, so changes are followed whether or not the
		// tag is bound.
		app.addPropertyChangeListener("authProfileName", this);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Takes the event's new value directly.
		_setValue(evt.getNewValue());
	}
}

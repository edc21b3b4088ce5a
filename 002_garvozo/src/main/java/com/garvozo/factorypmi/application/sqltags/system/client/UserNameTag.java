/*
 * Publishes the logged-in user's name as a string tag. It is read from the gateway connection
 * manager when the tag is made, again when binding starts, and on each "username" change until
 * stopBinding removes the listener.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The name of the logged-in user, followed while the tag is bound.
 */
public class UserNameTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public UserNameTag() {
		super("Username", DataType.String, GatewayConnectionManager.getInstance().getUsername());
	}

	public void propertyChange(PropertyChangeEvent e) {
		// Re-reads the name from the manager rather than using the event's values.
		_setValue(GatewayConnectionManager.getInstance().getUsername());
	}

	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		// Brings the value up to date before listening, since the user may have changed after the
		// constructor read the name.
		_setValue(GatewayConnectionManager.getInstance().getUsername());
		GatewayConnectionManager.getInstance().addPropertyChangeListener("username", this);
	}

	@Override
	public void stopBinding() {
		GatewayConnectionManager.getInstance().removePropertyChangeListener("username", this);
	}
}

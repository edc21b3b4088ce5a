/*
 * Publishes the logged-in user's roles as a string tag, read from the gateway connection manager
 * when made, on binding, and on each "roles" change until stopBinding removes the listener.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * The roles of the logged-in user as one string, comma separated (for example "Administrator,
 * Operator"), followed while the tag is bound.
 */
public class RolesStringTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public RolesStringTag() {
		super("Roles", DataType.String, rolesToString(GatewayConnectionManager.getInstance().getRoles()));
	}

	/**
	 * Ignores the event's values and re-reads the manager, so the tag shows its current list.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		_setValue(rolesToString(GatewayConnectionManager.getInstance().getRoles()));
	}

	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		// Refreshed because the roles may have changed since the constructor read them.
		_setValue(rolesToString(GatewayConnectionManager.getInstance().getRoles()));
		GatewayConnectionManager.getInstance().addPropertyChangeListener("roles", this);
	}

	@Override
	public void stopBinding() {
		GatewayConnectionManager.getInstance().removePropertyChangeListener("roles", this);
	}

	static String rolesToString(List<String> roles) {
		// Null and empty lists both give "", and ["Administrator", "Operator"] gives
		// "Administrator, Operator".
		return roles == null ? "" : String.join(", ", roles);
	}
}

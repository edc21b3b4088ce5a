/*
 * Holds the gateway address as a string. It is read from the connection manager singleton at
 * construction and updated from the manager's "gatewayAddress" property changes between
 * startBinding and stopBinding.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class GatewayAddressTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public GatewayAddressTag() {
		super("GatewayAddress", DataType.String, toString(GatewayConnectionManager.getInstance().getGatewayAddress()));
	}
	
	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		GatewayConnectionManager.getInstance().addPropertyChangeListener("gatewayAddress", this);
	}
	
	@Override
	public void stopBinding() {
		GatewayConnectionManager.getInstance().removePropertyChangeListener("gatewayAddress", this);
	}
	
	public void propertyChange(PropertyChangeEvent e) {
		// The event's new value is expected to be an HttpURL; any other type fails the cast.
		_setValue(toString((HttpURL)e.getNewValue()));
	}
	
	/**
	 * Static so it can run inside the super call. A null address becomes an empty string.
	 * Otherwise the URL is rendered with SSL only when the manager's scheme is exactly "https";
	 * the scheme is read on each call, not fixed at construction.
	 */
	private static String toString(HttpURL address) {
		boolean ssl = "https".equals(GatewayConnectionManager.getInstance().getScheme());
		return address == null ? "" : address.toString(ssl);
	}
}

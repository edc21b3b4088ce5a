/*
 * Holds the redundancy role of the connected gateway node as a string. It is seeded from the
 * connection manager singleton and, between startBinding and stopBinding, updated from the
 * manager's "gatewayNodeRole" property changes.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class GatewayRedundancyRoleTag extends AbstractClientSystemTag implements PropertyChangeListener {
	public GatewayRedundancyRoleTag() {
		super("GatewayRedundancyRole", DataType.String, GatewayConnectionManager.getInstance().getGatewayNodeRole());
	}
	
	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		GatewayConnectionManager.getInstance().addPropertyChangeListener("gatewayNodeRole", this);
	}
	
	@Override
	public void stopBinding() {
		GatewayConnectionManager.getInstance().removePropertyChangeListener("gatewayNodeRole", this);
	}
	
	public void propertyChange(PropertyChangeEvent e) {
		// Unlike the address tag, the event's new value is stored just as delivered, with no
		// conversion.
		_setValue(e.getNewValue());
	}
}

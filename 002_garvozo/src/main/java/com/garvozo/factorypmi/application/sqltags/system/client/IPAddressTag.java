/*
 * Reports the local IP address as a string, looked up once at construction and again on each poll
 * through the shared network utilities.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.common.script.builtin.AbstractNetUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

public class IPAddressTag extends PollingClientSystemTag {
	
	public IPAddressTag() {
		
		super("IPAddress", DataType.String, detectIP(), 60000);
		// check for new ip address every minute
	}
	
	@Override
	protected Object updateValue(Object oldValue) {
		return detectIP();
	}
	
	private static String detectIP() {
		return AbstractNetUtilities.getIpAddress();
	}
	
}

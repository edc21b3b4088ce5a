/*
 * Polls the local host name every 300000 ms (five minutes), using the same lookup for the initial
 * value and for each poll.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.common.script.builtin.AbstractNetUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

public class HostnameTag extends PollingClientSystemTag {
	
	public HostnameTag() {
		super("Hostname", DataType.String, detectHostName(), 300000);
	}
	
	@Override
	protected Object updateValue(Object oldValue) {
		return detectHostName();
	}
	
	private static String detectHostName() {
		return AbstractNetUtilities.getHostName();
	}

}

package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The hardware (MAC) address of the network interface the client's host address is on, written
 * as hex pairs joined by dashes ("00-1A-2B-3C-4D-5E"); empty when it cannot be found. Re-read every
 * minute while bound.
 */
public class MACAddressTag extends PollingClientSystemTag {

	public MACAddressTag() {
		// Read once here so the tag has a value before the first poll; 60000 ms is one minute.
		super("MACAddress", DataType.String, detectMAC(), 60000);
	}

	@Override
	protected Object updateValue(Object oldValue) {
		return detectMAC();
	}

	static String detectMAC() {
		try {
			NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			// nic is null when no interface carries the local host address.
			byte[] mac = nic == null ? null : nic.getHardwareAddress();
			if (mac == null) {
				// Fall back to the first interface that is up, not a loopback, and has an address.
				Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
				// Stops at the first interface giving a non-null address; interfaces that are down
				// or loopback are skipped.
				while (mac == null && all != null && all.hasMoreElements()) {
					NetworkInterface n = all.nextElement();
					if (n.isUp() && !n.isLoopback()) {
						mac = n.getHardwareAddress();
					}
				}
			}
			return format(mac);
		} catch (Exception e) {
			// Any failure yields "" rather than propagating into the poll.
			return "";
		}
	}

	static String format(byte[] mac) {
		if (mac == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) {
				sb.append('-');
			}
			// Bytes print as unsigned: (byte) 0x1A gives "1A", (byte) -6 gives "FA". An empty
			// array gives "".
			sb.append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}
}

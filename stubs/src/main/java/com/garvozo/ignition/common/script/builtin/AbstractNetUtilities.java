// Stand-in for the host platform: the network functions behind system.net.
package com.garvozo.ignition.common.script.builtin;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AbstractNetUtilities {
    /** This machine's host name ("localhost" when it cannot be found). */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** This machine's IP address ("127.0.0.1" when it cannot be found). */
    public static String getIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}

// Stand-in for the host platform: the network functions of system.net in client scope.
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.common.script.builtin.AbstractNetUtilities;

public class ClientNetUtilities {
    public String getHostName() {
        return AbstractNetUtilities.getHostName();
    }

    public String getIpAddress() {
        return AbstractNetUtilities.getIpAddress();
    }
}

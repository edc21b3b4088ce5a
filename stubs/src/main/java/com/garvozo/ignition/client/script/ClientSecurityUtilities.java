// Stand-in for the host platform: who is logged in to the client, for scripts.
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;

import java.util.List;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyTuple;

public class ClientSecurityUtilities {
    private static GatewayConnection connection() {
        return GatewayConnectionManager.isInitialized() ? GatewayConnectionManager.getInstance() : null;
    }

    /** The user's roles as a Python tuple of strings (empty when nobody is logged in). */
    public static PyTuple getRoles() {
        GatewayConnection c = connection();
        List<String> roles = c == null ? null : c.getRoles();
        if (roles == null) {
            return new PyTuple();
        }
        PyObject[] items = new PyObject[roles.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = Py.newUnicode(roles.get(i));
        }
        return new PyTuple(items);
    }

    /** The logged-in user's name, or null. */
    public static String getUsername() {
        GatewayConnection c = connection();
        return c == null ? null : c.getUsername();
    }
}

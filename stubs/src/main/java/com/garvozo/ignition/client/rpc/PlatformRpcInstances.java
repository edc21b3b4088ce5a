// Stand-in for the host platform: the client's calls to the platform's gateway functions, by area
// (client.rpc). Each call is a named gateway function carried by the gateway interface.
package com.garvozo.ignition.client.rpc;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayoutDiff;

public class PlatformRpcInstances {
    public static final LocalizationRpc LOCALIZATION_RPC = new LocalizationRpc();
    public static final GatewayInfoRpc GATEWAY_INFO_RPC = new GatewayInfoRpc();

    /** Facts about the gateway. */
    public static class GatewayInfoRpc {
        /** The names of the gateway's security zones. */
        @SuppressWarnings("unchecked")
        public java.util.List<String> getSecurityZones() throws GatewayException {
            Object zones = GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("GatewayInfo.getSecurityZones");
            return zones == null ? java.util.List.of() : new java.util.ArrayList<>((java.util.Collection<String>) zones);
        }
    }

    /** Localization functions of the gateway. */
    public static class LocalizationRpc {
        /** Sends a change of the user keyboard layouts (as JSON) to the gateway, which pushes it to the clients. */
        public void updateKeyboardLayouts(KeyboardLayoutDiff diff) throws GatewayException {
            GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("I18N.updateKeyboardLayouts", KeyboardLayout.GSON.toJson(diff));
        }
    }
}

// Stand-in for the host platform: tells a module and its running clients that the module's trial
// has ended. Run at a fixed delay by the gateway host, it looks at each installed module's licence
// state; once it reads expired where it did not before, the module's hook is told
// (notifyLicenseStateChanged) and each client session is pushed "module-license-updated" with a
// LicenseUpdatedMessage (the module id and its licence state), Java-serialized.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayModule;

import java.util.HashMap;
import java.util.Map;

final class TrialEndPush implements Runnable {
    private final IgnitionGateway gateway;
    private final Map<String, Boolean> expired = new HashMap<>();

    TrialEndPush(IgnitionGateway gateway) {
        this.gateway = gateway;
        run();
    }

    @Override
    public void run() {
        for (GatewayModule m : gateway.getModuleManager().getModules()) {
            String id = m.getInfo().getId();
            LicenseState state = m.getInfo().getLicenseState();
            boolean now = state != null && state.isTrialExpired();
            if (Boolean.FALSE.equals(expired.put(id, now)) && now) {
                m.getHook().notifyLicenseStateChanged(state);
                LicenseUpdatedMessage message = new LicenseUpdatedMessage(id, state);
                for (ClientReqSession s : gateway.getGatewaySessionManager().findSessions(4)) {
                    s.addNotification(id, "module-license-updated", message, PushNotificationSerializer.JAVA);
                }
            }
        }
    }
}

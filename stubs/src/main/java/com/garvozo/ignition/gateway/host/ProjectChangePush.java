// Stand-in for the host platform: tells running clients that their project changed. Run at a fixed
// delay by the gateway host, it compares each project's client resources (their signatures) with
// what it saw last, and pushes "ignition"/"ProjectChanged" (payload: the project name) to each
// client session that monitors a changed project (Projects.addMonitor). A change made before a
// session starts to monitor its project is pushed by Projects.addMonitor itself (GatewayFunctions).
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;

import java.util.HashMap;
import java.util.Map;

final class ProjectChangePush implements Runnable {
    private final IgnitionGateway gateway;
    private final Map<String, Map<String, Long>> seen = new HashMap<>();

    ProjectChangePush(IgnitionGateway gateway) {
        this.gateway = gateway;
        run();
    }

    @Override
    public void run() {
        try {
            for (String name : gateway.getProjectManager().getManifests().keySet()) {
                Map<String, Long> now = GatewayFunctions.clientResources(gateway, name);
                Map<String, Long> before = seen.put(name, now);
                if (before != null && !before.equals(now)) {
                    for (ClientReqSession s : gateway.getGatewaySessionManager().findSessions(4)) {
                        if (name.equals(s.getAttribute("projectMonitor"))) {
                            s.addNotification("ignition", "ProjectChanged", name, PushNotificationSerializer.asString());
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // a project folder caught in the middle of a save: looked at again next time
        }
    }
}

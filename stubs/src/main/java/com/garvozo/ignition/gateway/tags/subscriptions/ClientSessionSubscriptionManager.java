// Stand-in for the host platform: the tag paths each client session has subscribed to.
package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ClientSessionSubscriptionManager {
    private static final Map<GatewayContext, ClientSessionSubscriptionManager> MANAGERS = new WeakHashMap<>();
    private static final Map<String, Set<String>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    /** The manager of the gateway. */
    public static synchronized ClientSessionSubscriptionManager get(GatewayContext context) {
        return MANAGERS.computeIfAbsent(context, c -> new ClientSessionSubscriptionManager());
    }

    /** The number of tag paths the session has subscribed to. */
    public static int getSubscribedPathCountForSession(ClientReqSession session) {
        Set<String> paths = SUBSCRIPTIONS.get(session.getId());
        return paths == null ? 0 : paths.size();
    }

    public void subscribe(ClientReqSession session, String tagPath) {
        SUBSCRIPTIONS.computeIfAbsent(session.getId(), id -> ConcurrentHashMap.newKeySet()).add(tagPath);
    }

    public void unsubscribe(ClientReqSession session, String tagPath) {
        Set<String> paths = SUBSCRIPTIONS.get(session.getId());
        if (paths != null) {
            paths.remove(tagPath);
        }
    }

    /** Called when the session's user changes: its subscriptions keep their paths (the client doesn't subscribe again), so there is nothing to restart. */
    public void restart(ClientReqSession session) {
    }
}

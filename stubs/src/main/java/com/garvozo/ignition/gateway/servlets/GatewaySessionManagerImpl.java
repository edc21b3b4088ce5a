// Stand-in for the host platform: keeps the gateway's sessions in memory, by id, and the ids of those that were ended (terminated).
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GatewaySessionManagerImpl implements GatewaySessionManager {
    private final Map<String, GWSession> sessions = new ConcurrentHashMap<>();
    /** The ids of the sessions that were ended here (terminated: expired at once, by a zero inactive interval). */
    private final Set<String> ended = ConcurrentHashMap.newKeySet();

    /** A new client session. */
    public GWSession createSession() {
        return createSession(4);
    }

    /** A new session of the application scope (2 designer, 4 client). */
    public GWSession createSession(int scope) {
        GWSession session = new GWSession(scope);
        sessions.put(session.getId(), session);
        return session;
    }

    /** The valid session with the id, or null. A timed-out session found here is dropped. */
    public GWSession findSession(String id) {
        if (id == null) {
            return null;
        }
        GWSession session = sessions.get(id);
        if (session != null && !session.isValid()) {
            sessions.remove(id);
            // a terminated one (zero inactive interval) is kept as ended; a timed-out one isn't: its client may connect anew
            if (session.getMaxInactiveInterval() == 0) {
                ended.add(id);
            }
            session.invalidate();
            return null;
        }
        return session;
    }

    /** Whether the id is that of a session this gateway ended (not one it never knew, or one that timed out). */
    public boolean hasEnded(String id) {
        return id != null && ended.contains(id);
    }

    public void remove(ClientReqSession session) {
        if (session != null) {
            sessions.remove(session.getId());
        }
    }

    @Override
    public List<ClientReqSession> findSessions(int scope) {
        return findSessions().stream().filter(s -> s.getScope() == scope).toList();
    }

    @Override
    public List<ClientReqSession> findSessions() {
        return sessions.values().stream()
            .filter(GWSession::isValid)
            .sorted(Comparator.comparingLong(GWSession::getCreationTime))
            .map(ClientReqSession.class::cast)
            .toList();
    }
}

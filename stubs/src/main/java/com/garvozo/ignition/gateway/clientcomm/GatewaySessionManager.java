// Stand-in for the host platform: the sessions of the clients and designers connected to the
// gateway.
package com.garvozo.ignition.gateway.clientcomm;

import java.util.List;

public interface GatewaySessionManager {
    /** The valid sessions of the application scope (2 designer, 4 client). */
    List<ClientReqSession> findSessions(int scope);

    /** All valid sessions. */
    List<ClientReqSession> findSessions();
}

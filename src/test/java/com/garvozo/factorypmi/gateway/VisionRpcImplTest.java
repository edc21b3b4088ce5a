/*
 * Exercises the gateway's client registration RPC by calling it through the hook's RPC
 * implementation rather than over the network. Each test starts an unserved gateway in a temporary
 * directory and opens sessions directly from its session manager. It then checks both the response
 * code and what registration leaves on the session. The platform edition is process-wide state, so
 * the after-each hook resets it to standard for later tests.
 */
package com.garvozo.factorypmi.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.factorypmi.common.RegistrationResponse;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisionRpcImplTest {
    @TempDir
    Path dir;

    @AfterEach
    void standardEdition() {
        // Runs even when a test fails, because the edge test switches the shared edition and would
        // otherwise carry it into other tests.
        PlatformEdition.init(PlatformEdition.STANDARD);
    }

    /**
     * Takes the RPC implementation the hook exposes and calls "register" with the given challenge
     * and a fresh license state; orElseThrow fails the test if the hook offers none.
     */
    private static Object register(GatewayHarness gw, GWSession session, UUID challenge) throws Exception {
        GatewayRpcImplementation rpc = gw.hook.getRpcImplementation().orElseThrow();
        return rpc.invoke(gw.gateway, session, "com.garvozo.vision", "register", challenge, new LicenseState());
    }

    @Test
    void registersClientsOnTheUnlicensedTrialGateway() throws Exception {
        try (GatewayHarness gw = GatewayHarness.startUnserved(dir, "gw")) {
            GWSession local = gw.gateway.getGatewaySessionManager().createSession();
            GWSession remote = gw.gateway.getGatewaySessionManager().createSession();

            // The local session presents the gateway's own instance token and the remote one a
            // random UUID; both are accepted, and the attributes checked below show which one was
            // marked local.
            assertEquals(RegistrationResponse.OK, register(gw, local, gw.gateway.getInstanceToken()));
            assertEquals(RegistrationResponse.OK, register(gw, remote, UUID.randomUUID()));
            assertEquals(true, local.getAttribute("client-local"));
            assertEquals(false, remote.getAttribute("client-local"));
            assertEquals(LicenseState.class, remote.getAttribute("originating-license").getClass());
        }
    }

    @Test
    void anEdgeGatewayWithoutVisionRefusesAndDropsTheSession() throws Exception {
        try (GatewayHarness gw = GatewayHarness.startUnserved(dir, "gw")) {
            // Switched after start, so the running gateway becomes an edge gateway; with the
            // visualization property set to the other option, registration is refused.
            PlatformEdition.init(PlatformEdition.EDGE);
            gw.gateway.getSystemPropertiesManager()
                .setPropertyValue(EdgeSystemProperties.VisualizationName, EdgeSystemProperties.Visualization.PERSPECTIVE);
            GWSession session = gw.gateway.getGatewaySessionManager().createSession();

            assertEquals(RegistrationResponse.RESTRICTED_TOO_MANY, register(gw, session, UUID.randomUUID()));
            // A refused registration invalidates the session and also removes it from the manager,
            // so it can no longer be found by id.
            assertFalse(session.isValid());
            assertNull(gw.gateway.getGatewaySessionManager().findSession(session.getId()));
        }
    }
}

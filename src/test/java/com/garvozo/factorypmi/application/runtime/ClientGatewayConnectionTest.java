package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.common.RegistrationResponse;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.user.BasicAuthChallenge;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logging in registers the client through the Vision module's RPC; a refusal ends the login. */
class ClientGatewayConnectionTest {
    @TempDir
    Path dir;

    @Test
    void aRegistrationRefusedForTooManyClientsFailsTheLogin() throws Exception {
        ClientHarness client = ClientHarness.prepare(dir, new RuntimeProject("Plant"));
        client.handlers.put("ModuleRPC.invokeSafe", a -> RegistrationResponse.RESTRICTED_TOO_MANY);
        GatewayException e = assertThrows(GatewayException.class, client::startClient);
        assertEquals(318, e.getErrorCode());
        assertFalse(client.connection.isSessionValid());
    }

    @Test
    void logoutEndsTheSessionAndTheAppAndShowsTheLogin() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            java.awt.EventQueue.invokeAndWait(client.panel::logout);
            assertFalse(client.connection.isSessionValid());
            assertFalse(client.panel.isAppRunning());
            assertTrue(client.calls.contains("Login.logout"));

            client.connection.login("Plant", new BasicAuthChallenge("admin", "password"));
            assertTrue(client.connection.isSessionValid());
        }
    }
}

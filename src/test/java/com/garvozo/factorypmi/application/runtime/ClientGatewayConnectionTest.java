package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.common.RegistrationResponse;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.LocalFallbackInfo;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.io.Serializable;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logging in registers the client through the Vision module's RPC; a refusal ends the login. A login
 * tells the client's local fallback gateway of the user.
 */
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

    @Test
    void theFallbackLoginNoticeCarriesThePasswordAlsoWhenTheLoginEncryptsTheChallengeMeanwhile() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            // the login task keeps the challenge, encrypted, in its restart params while the notice reads the password
            BasicAuthChallenge challenge = new BasicAuthChallenge("Operator1", "secret") {
                @Override
                public void decrypt() {
                    super.decrypt();
                    new ProjectInitializationParams().setAuthChallenge(this);
                }
            };
            System.setProperty(LocalFallbackInfo.SYSTEM_NAME_PROPERTY, "fallback");
            try {
                client.connection.login("Plant", challenge);
                ClientHarness.await(() -> "notifyFallbackLogin".equals(client.lastArgs("ModuleRPC.invokeSafe")[1]));
            } finally {
                System.clearProperty(LocalFallbackInfo.SYSTEM_NAME_PROPERTY);
            }
            Serializable[] notice = (Serializable[]) client.lastArgs("ModuleRPC.invokeSafe")[3];
            assertEquals("fallback", notice[0]);
            assertTrue(SecurityUtils.sha256PasswordSaltVerify("secret", (String) notice[2]));
        }
    }
}

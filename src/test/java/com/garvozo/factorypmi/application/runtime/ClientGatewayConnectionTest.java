/*
 * Each test builds a ClientHarness in the temporary folder and drives its gateway connection. The
 * harness answers every gateway function from its handler map, so a test swaps in one handler to
 * shape the gateway's replies. The checks then read the connection's session and connection state,
 * the panel, and the recorded call names and last arguments.
 */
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

import java.awt.EventQueue;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logging in registers the client through the Vision module's RPC; a refusal ends the login. A login
 * tells the client's local fallback gateway of the user. A call that fails while another brings the
 * connection back up leaves no reconnect pane over it.
 */
class ClientGatewayConnectionTest {
    @TempDir
    Path dir;

    @Test
    void aRegistrationRefusedForTooManyClientsFailsTheLogin() throws Exception {
        ClientHarness client = ClientHarness.prepare(dir, new RuntimeProject("Plant"));
        // This replaces the default handler, which answers OK only to "register"; every
        // ModuleRPC.invokeSafe call now gets the refusal.
        client.handlers.put("ModuleRPC.invokeSafe", a -> RegistrationResponse.RESTRICTED_TOO_MANY);
        // prepare, not start, is used so that the refusal surfaces from startClient here, after
        // connect and during login, before any context or panel is built.
        GatewayException e = assertThrows(GatewayException.class, client::startClient);
        assertEquals(318, e.getErrorCode());
        assertFalse(client.connection.isSessionValid());
    }

    @Test
    void logoutEndsTheSessionAndTheAppAndShowsTheLogin() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            // The panel is a Swing component, so logout runs on the event thread and this waits
            // for it to finish.
            java.awt.EventQueue.invokeAndWait(client.panel::logout);
            assertFalse(client.connection.isSessionValid());
            assertFalse(client.panel.isAppRunning());
            // Every gateway function name is recorded, so this shows the logout reached the
            // gateway.
            assertTrue(client.calls.contains("Login.logout"));

            // The default Login.client handler still answers, so the same connection can open a
            // new session after a logout.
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
                    // The challenge is stored in fresh init params right after it is decrypted, so
                    // the notice reads the password while that store happens.
                    new ProjectInitializationParams().setAuthChallenge(this);
                }
            };
            // The property gives the client a fallback system name, which later shows up as the
            // notice's first element; the finally clears it so other tests never see it.
            System.setProperty(LocalFallbackInfo.SYSTEM_NAME_PROPERTY, "fallback");
            try {
                client.connection.login("Plant", challenge);
                // Only the last arguments per function are kept, so this polls until the latest
                // invokeSafe call names the notify function.
                ClientHarness.await(() -> "notifyFallbackLogin".equals(client.lastArgs("ModuleRPC.invokeSafe")[1]));
            } finally {
                System.clearProperty(LocalFallbackInfo.SYSTEM_NAME_PROPERTY);
            }
            Serializable[] notice = (Serializable[]) client.lastArgs("ModuleRPC.invokeSafe")[3];
            assertEquals("fallback", notice[0]);
            // The third element holds a salted hash, and it must verify against the plain
            // "secret".
            assertTrue(SecurityUtils.sha256PasswordSaltVerify("secret", (String) notice[2]));
        }
    }

    @Test
    void aCallThatFailsWhileAnotherComesBackUpLeavesNoReconnectPane() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            // The harness wraps this RuntimeException in a GatewayException with code 500, so the
            // call fails as an I/O loss would.
            client.handlers.put("Stale.call", a -> {
                throw new UncheckedIOException(new IOException("Connection reset"));
            });
            // A GatewayException from the good call is rethrown unchecked, which ends this thread.
            Thread up = new Thread(() -> {
                try {
                    client.connection.getGatewayInterface().invoke("Platform.getTimeZone");
                } catch (GatewayException e) {
                    throw new IllegalStateException(e);
                }
            });
            // a listener of every property hears "down" before the panel's "connectionUp" listener: meanwhile a good call
            // (as a reconnect's) comes back, given half a second
            client.connection.addPropertyChangeListener(e -> {
                // The NEW check starts the thread at most once, because a Thread can be started
                // only once.
                if ("connectionUp".equals(e.getPropertyName()) && Boolean.FALSE.equals(e.getNewValue())
                    && up.getState() == Thread.State.NEW) {
                    up.start();
                    try {
                        up.join(500);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            assertThrows(GatewayException.class, () -> client.connection.getGatewayInterface().invoke("Stale.call"));
            // This waits for the good call even if the 500 ms join above timed out.
            up.join();
            // An empty task runs only after the events queued before it, so any pane update has
            // been applied by then.
            EventQueue.invokeAndWait(() -> { });
            assertTrue(client.connection.isConnectionUp());
            assertFalse(client.panel.layeredGlassPane.containsGlasspaneComponent(client.panel.reconnectPaneOverlay));
        }
    }
}

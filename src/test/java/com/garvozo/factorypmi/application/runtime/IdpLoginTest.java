/*
 * Plays both sides of an identity-provider login against a gateway built from the sample settings:
 * ClientGatewayConnection starts and finishes the login, while a plain HttpClient acts as the
 * browser on the page it returns. A property listener catches the token the gateway hands the
 * first connection, and later connections reuse it. The steps must therefore run in order: start,
 * sign in, finish, token login, logout, then the refused token login.
 */
package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.host.GatewayHost;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example gateway's identity provider project: a client signs in at the gateway's login page,
 * its auth token logs a later launch in, and logout revokes it.
 */
class IdpLoginTest {
    @TempDir
    Path dir;

    private final HttpClient browser = HttpClient.newHttpClient();

    /** Submits the login page's form as the browser does. */
    private String signIn(URI page, String user, String password) throws Exception {
        // Both fields are URL-encoded so that a value holding & or = cannot split the form or add
        // fields to it.
        String form = "username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        return browser.send(HttpRequest.newBuilder(page).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void aClientSignsInAtTheGatewaysLoginPageAndItsTokenLogsTheNextLaunchInUntilLogout() throws Exception {
        Properties settings = GatewayHarness.settings("sample/gateway.properties", dir.resolve("gateway"));
        try (GatewayHost host = GatewayHost.fromSettings(settings)) {
            int port = host.serve(0);
            ClientGatewayConnection first = ClientHarness.connect(dir, "idp", port);
            // A one-element array lets the listener lambda store the token; it stays null until
            // the gateway issues one during the first login.
            String[] token = {null};
            first.addPropertyChangeListener("authToken", e -> token[0] = (String) e.getNewValue());

            URI page = first.idpLoginStart("idp");
            // the login finishes once the user signed in at the provider
            FutureTask<AuthenticatedUser> finish = new FutureTask<>(() -> first.idpLoginFinish("idp"));
            // idpLoginFinish blocks until the sign-in completes, so it runs on its own thread
            // while this thread plays the browser.
            new Thread(finish).start();
            String form = browser.send(HttpRequest.newBuilder(page).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(form.contains("Sign in to default"), form);
            assertTrue(signIn(page, settings.getProperty("user"), "wrong").contains("Wrong user name or password."));
            // A failed sign-in leaves the finishing call still waiting.
            assertFalse(finish.isDone());

            assertTrue(signIn(page, settings.getProperty("user"), settings.getProperty("password")).contains("Signed in as admin"));
            // Waits at most ten seconds, so a sign-in that never completes fails with a timeout
            // instead of hanging the test.
            assertEquals("admin", finish.get(10, TimeUnit.SECONDS).getUsername());
            assertTrue(first.isSessionValid());

            ClientGatewayConnection second = ClientHarness.connect(dir, "idp", port);
            assertEquals("admin", second.tokenLogin("idp", token[0]).getUsername());
            second.logout();

            ClientGatewayConnection third = ClientHarness.connect(dir, "idp", port);
            // After the logout the same token is refused, and the refusal comes as a
            // GatewayException whose error code is 302.
            assertEquals(302, assertThrows(GatewayException.class, () -> third.tokenLogin("idp", token[0])).getErrorCode());
        }
    }
}

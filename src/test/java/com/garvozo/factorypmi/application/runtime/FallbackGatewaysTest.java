package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.client.util.LocalFallbackInfo;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.gateway.host.GatewayHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two example gateways of the README, the second the client fallback of the first: a user who
 * logged in to a client of the first logs in to the second's fallback project from its cache.
 */
class FallbackGatewaysTest {
    @TempDir
    Path dir;

    /** Whether the gateway's login route logs the user in to the project. */
    private static boolean login(int port, String project, String user, String password) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/data/vision/client/login/classic?project_name=" + project + "&build_number="
                + BundleUtil.get().getPlatformVersion().getBuildNumber() + "&timezone_id=UTC"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\": \"" + user + "\", \"password\": \"" + password + "\"}")).build(),
            HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("success").getAsBoolean();
    }

    /** Waits until the gateway's login route logs the user in to the project. */
    private static void awaitLogin(int port, String project, String user, String password) throws Exception {
        // A failing request is rethrown unchecked rather than read as a refused login.
        ClientHarness.await(() -> {
            try {
                return login(port, project, user, password);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void aMixedCaseUserOfTheFirstGatewayLogsInOnTheSecondFromItsCache() throws Exception {
        Properties second = GatewayHarness.settings("sample/fallback-gateway.properties", dir.resolve("second"));
        // Only the first gateway connects out, to the port the second is given below.
        second.remove("network.connect");
        Properties first = GatewayHarness.settings("sample/gateway.properties", dir.resolve("first"));
        String password = first.getProperty("user.Operator1");
        try (GatewayHost fallback = GatewayHost.fromSettings(second)) {
            // Port 0 lets the host pick a free port, which serve returns.
            int fallbackPort = fallback.serve(0);
            // the first gateway connects to the second over the gateway network
            first.setProperty("network.connect", "http://localhost:" + fallbackPort);
            try (GatewayHost primary = GatewayHost.fromSettings(first)) {
                int port = primary.serve(0);
                // No client has logged in through the first gateway yet, so the fallback has
                // nothing cached for this user.
                assertFalse(login(fallbackPort, second.getProperty("fallbackProject"), "Operator1", password));

                // Read while the client connects and logs in; cleared in finally so it does not
                // leak into other tests.
                System.setProperty(LocalFallbackInfo.SYSTEM_NAME_PROPERTY, second.getProperty("name"));
                try {
                    ClientGatewayConnection client = ClientHarness.connect(dir, "sample", port);
                    client.login("sample", new BasicAuthChallenge("Operator1", password));
                    // The cache reaches the fallback some time after the login, so this polls.
                    awaitLogin(fallbackPort, second.getProperty("fallbackProject"), "Operator1", password);
                } finally {
                    System.clearProperty(LocalFallbackInfo.SYSTEM_NAME_PROPERTY);
                }
                // The cache checks the password too: a changed one is refused.
                assertFalse(login(fallbackPort, second.getProperty("fallbackProject"), "Operator1", password + "x"));
            }
        }
    }
}

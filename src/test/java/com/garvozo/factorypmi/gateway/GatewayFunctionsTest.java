/*
 * Runs the sample gateway from sample/gateway.properties in a temporary folder and calls it
 * through a real client gateway connection. The tests cover the error a failed login gets, a
 * stored translation that outlives a gateway restart and is downloaded with the sample's own
 * translations, and the client status route's tag count and memory figures. Each test opens its
 * gateway in try-with-resources, so it is closed even when an assertion fails.
 */
package com.garvozo.factorypmi.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.runtime.ClientGatewayConnection;
import com.garvozo.factorypmi.application.script.builtin.VisionNetUtilities;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.launch.host.HostLaunchContext;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.impl.ClientTagManagerImpl;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example gateway's functions, called by a client's own code over its connection. */
class GatewayFunctionsTest {
    /**
     * JUnit gives each test a fresh directory, so gateway data and client caches never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * Connects with a cache under dir/client and logs into project "sample" as admin/password.
     * GatewayHarness.connect also makes this connection the global one in
     * GatewayConnectionManager, which later static client calls rely on.
     */
    private static ClientGatewayConnection login(GatewayHarness gw, Path dir) throws Exception {
        ClientGatewayConnection c = gw.connect(dir.resolve("client"));
        c.login("sample", new BasicAuthChallenge("admin", "password"));
        return c;
    }

    /** A client context: its default tag provider and tag poll rate. */
    private static VisionClientContext context() {
        // A dynamic proxy that answers only the default tag provider name ("default") and the tag
        // poll rate (60000). hashCode is constant and equals is identity, so the proxy can serve
        // as a map key. Every other method returns null.
        return (VisionClientContext) Proxy.newProxyInstance(GatewayFunctionsTest.class.getClassLoader(),
            new Class<?>[]{VisionClientContext.class}, (p, m, a) -> switch (m.getName()) {
                case "getDefaultTagProviderName" -> "default";
                case "getTagPollRate" -> 60000;
                case "hashCode" -> 0;
                case "equals" -> p == a[0];
                default -> null;
            });
    }

    /**
     * Authenticates with an admin Basic header and takes items[0], so it expects the client logged
     * in by the test to be the first one listed.
     */
    private static JsonObject clientStatus(GatewayHarness gw) {
        return JsonParser.parseString(GatewayHarness.text(gw.send("GET", "/data/vision/api/v1/clients", null, "Authorization", GatewayHarness.basic("admin", "password"))))
            .getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
    }

    @Test
    void aFailedLoginAnswersTheGatewaysMessage() throws Exception {
        try (GatewayHarness gw = GatewayHarness.sample(dir.resolve("gw"))) {
            ClientGatewayConnection c = gw.connect(dir.resolve("client"));
            GatewayException e = assertThrows(GatewayException.class,
                () -> c.login("sample", new BasicAuthChallenge("admin", "wrong")));
            assertEquals(302, e.getErrorCode());
            assertEquals("Login failed.", e.getMessage());
        }
    }

    @Test
    void aStoredTranslationIsKeptAndDeliveredWithTheSamples() throws Exception {
        // Both gateways below use this one data folder, so the second start reads the diff that
        // the first stored.
        Path data = dir.resolve("gw");
        try (GatewayHarness gw = GatewayHarness.sample(data)) {
            TranslationPackageDiff diff = new TranslationPackageDiff();
            diff.addTranslation("Start", Locale.GERMAN, "Starten");
            login(gw, dir).getGatewayInterface().invoke("Localization.storeDiff", diff);
        }
        try (GatewayHarness gw = GatewayHarness.sample(data)) {
            HostLaunchContext launch = gw.launchContext(dir.resolve("client"));
            // The cache folder must exist before downloadTranslations runs; launchContext itself
            // does not create it.
            Files.createDirectories(dir.resolve("client"));
            launch.downloadTranslations();
            ClientLocalizationManagerImpl lm = new ClientLocalizationManagerImpl(null);
            lm.loadTranslationDatabase(launch.getTranslationDBLocation());
            assertEquals("Starten", lm.get(Locale.GERMAN, "Start"));
            // "Tank level" is not in the stored diff, so this shows the sample's translations are
            // still delivered next to the new one.
            assertEquals("Füllstand", lm.get(Locale.GERMAN, "Tank level"));
            // Sorting by toString fixes the order, "de" before "fr", whatever order the manager
            // returns.
            assertEquals(List.of(Locale.GERMAN, Locale.FRENCH), lm.getAvailableLocales().stream()
                .sorted(Comparator.comparing(Locale::toString)).toList());
        }
    }

    @Test
    void theStatusRoutesShowAClientsMemoryTagsAndTheAddressItCallsFrom() throws Exception {
        try (GatewayHarness gw = GatewayHarness.sample(dir.resolve("gw"))) {
            login(gw, dir);
            ClientTagManagerImpl tags = new ClientTagManagerImpl((ClientContext) context());
            TagChangeListener listener = e -> { };
            // get() waits for the subscription to finish, so the status read next already counts
            // this tag.
            tags.subscribeAsync(TagPathParser.parse("[default]Tank/Level"), listener).get();
            JsonObject status = clientStatus(gw);
            assertEquals(1, status.get("tagCount").getAsInt());
            JsonObject memory = status.getAsJsonObject("memory");
            assertTrue(memory.get("used").getAsLong() > 0 && memory.get("used").getAsLong() <= memory.get("max").getAsLong(), memory.toString());

            tags.unsubscribeAsync(TagPathParser.parse("[default]Tank/Level"), listener).get();
            assertEquals(0, clientStatus(gw).get("tagCount").getAsInt());
            assertEquals("127.0.0.1", VisionNetUtilities.getExternalIpAddress());
        }
    }
}

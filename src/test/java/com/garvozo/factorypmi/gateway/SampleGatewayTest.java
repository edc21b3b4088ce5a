/*
 * Starts a gateway directly on the repository's sample projects folder, with data in a temporary
 * folder and the user and password from sample/gateway.properties added as a user source. It then
 * walks a client's HTTP path: the launch record for "sample", the locales list, the classic login
 * route with wrong and right passwords, and the project download. Finally it checks the download's
 * checksum, its resource types and its login welcome message.
 */
package com.garvozo.factorypmi.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.host.GatewayHost;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example gateway with the repository's sample project and the user its settings file names. */
class SampleGatewayTest {
    @TempDir
    Path data;

    /**
     * Posts the credentials as JSON to the classic login route, with the platform build number and
     * a UTC time zone in the query. The route must answer 200 even for a wrong password; the
     * outcome is the boolean "success" in the returned object.
     */
    private static JsonObject login(GatewayHarness gw, String user, String password) {
        HttpResponse<byte[]> r = gw.send("POST", "/data/vision/client/login/classic?project_name=sample&build_number="
                + BundleUtil.get().getPlatformVersion().getBuildNumber() + "&timezone_id=UTC",
            "{\"username\": \"" + user + "\", \"password\": \"" + password + "\"}", "Content-Type", "application/json");
        assertEquals(200, r.statusCode());
        return JsonParser.parseString(GatewayHarness.text(r)).getAsJsonObject();
    }

    @Test
    void servesTheSampleProjectToItsUser() throws Exception {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("sample", "gateway.properties"))) {
            settings.load(in);
        }
        String user = settings.getProperty("user");
        String password = settings.getProperty("password");
        // Uses the sample projects folder in place rather than a copy; this start overload names
        // the system "gateway" and serves on a free port.
        try (GatewayHarness gw = GatewayHarness.start(Path.of(settings.getProperty("projects")), data)) {
            GatewayHost.addUserSource(gw.gateway, user, password);

            // the sample's startup window makes it launchable: its launch record, at the gateway's address
            JsonArray records = JsonParser.parseString(GatewayHarness.text(gw.send("GET", "/system/launchVision?projectName=sample", null)))
                .getAsJsonArray();
            assertEquals(1, records.size());
            JsonObject record = records.get(0).getAsJsonObject();
            assertEquals("sample", record.get("projectName").getAsString());
            assertEquals("Vision Sample", record.get("title").getAsString());
            // The record gives the same port, but with "localhost" where baseUrl has 127.0.0.1.
            assertEquals(gw.baseUrl().replace("127.0.0.1", "localhost"), record.get("gatewayAddress").getAsString());
            String locales = GatewayHarness.text(gw.send("GET", "/data/vision/client/locales", null));
            // Passes only if the JVM's default locale appears quoted in the response.
            assertTrue(locales.contains("\"" + Locale.getDefault() + "\""), locales);

            assertFalse(login(gw, user, password + "x").get("success").getAsBoolean());
            JsonObject ok = login(gw, user, password);
            assertTrue(ok.get("success").getAsBoolean(), ok.toString());

            // Authorizes with the sessionId from the successful login, sent as the
            // X-Ignition-Session header.
            HttpResponse<byte[]> r = gw.send("GET", "/data/vision/client/project/sample", null,
                "X-Ignition-Session", ok.get("sessionId").getAsString());
            assertEquals(200, r.statusCode());
            // The CRC32 is taken over the raw, still-gzipped body, and its decimal string must
            // match the ProjectChecksum header.
            CRC32 crc = new CRC32();
            crc.update(r.body());
            assertEquals(Long.toString(crc.getValue()), r.headers().firstValue("ProjectChecksum").orElseThrow());
            RuntimeResourceCollection project = ProjectEncoder.get().resourceCollectionFromJson(
                new GZIPInputStream(new ByteArrayInputStream(r.body())));
            // Exactly these six resource types, sorted as strings; one more or one fewer fails the
            // test.
            assertEquals(List.of("com.garvozo.vision/general-properties", "com.garvozo.vision/launch-properties",
                    "com.garvozo.vision/login-properties", "com.garvozo.vision/polling-properties",
                    "com.garvozo.vision/ui-properties", "com.garvozo.vision/windows"),
                project.getResources().stream().map(Resource::getResourceType).map(Object::toString).sorted().toList());
            // The welcome message is read from the downloaded login-properties resource, so it
            // also shows that resource decodes.
            assertEquals("Vision sample project", LoginProps.fromProjectResource(
                gw.gateway, project, LoggerEx.newBuilder().build("test")).getWelcomeMessage());
        }
    }
}

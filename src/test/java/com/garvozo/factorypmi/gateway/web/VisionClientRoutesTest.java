/*
 * Drives a running gateway's client HTTP routes end to end: init, locales, classic and
 * identity-provider login, the trial-expiry handshake, project download, and the clients listing.
 * Before each test, project Alpha is written with a window, login properties, and global props
 * that name the "default" user source and require the Operator role. The gateway is then started,
 * and an internal source with alice (Operator) and bob (Guest) is added under that name. Logins
 * post JSON together with a build number. Most tests then inspect the session manager and the
 * audit log for what the route left behind.
 */
package com.garvozo.factorypmi.gateway.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.user.InternalUserSource;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisionClientRoutesTest {
    /**
     * The platform's own build number; logins that send it pass the version check, while BUILD + 1
     * is refused.
     */
    private static final int BUILD = BundleUtil.get().getPlatformVersion().getBuildNumber();

    @TempDir
    Path dir;
    private GatewayHarness gw;

    @BeforeEach
    void start() throws Exception {
        // After the project flags, the arguments come in triples of resource path, a one-letter
        // value and content; the global props are XML naming the auth profile and the one required
        // role.
        GatewayHarness.writeProject(dir, "Alpha", "Alpha Plant", true, false,
            "com.garvozo.vision/windows/Main", "C", "<window/>",
            "com.garvozo.vision/login-properties", "A", "LOGIN-XML",
            "ignition/global-props", "G", "<objects><o cls=\"com.garvozo.ignition.common.project.GlobalProps\">"
                + "<p n=\"authProfileName\"><str>default</str></p>"
                + "<p n=\"requiredRoles\"><list cls=\"ArrayList\"><str>Operator</str></list></p></o></objects>");
        // Started after the project is written so the gateway loads Alpha from the directory.
        gw = GatewayHarness.start(dir);
        // Named "default" to match authProfileName in Alpha's global props, so logins to Alpha
        // authenticate against this source.
        InternalUserSource users = new InternalUserSource(
            new UserSourceProfileKernel("default", new UserSourceProfileConfig("INTERNAL"), gw.gateway));
        users.addUser("alice", "secret", List.of("Operator"));
        users.addUser("bob", "pw", List.of("Guest"));
        gw.gateway.getUserSourceManager().addProfile(users);
    }

    @AfterEach
    void stop() throws Exception {
        // Closes the gateway from start() so each test gets a fresh one over its own temporary
        // directory.
        gw.close();
    }

    /**
     * The JSON body is built by string concatenation, so a quote in the user or password would
     * break it; any extra headers are name/value pairs passed on to post.
     */
    private JsonObject login(String user, String password, int build, String... headers) {
        return post("/data/vision/client/login/classic?project_name=Alpha&build_number=" + build + "&timezone_id=UTC",
            "{\"username\": \"" + user + "\", \"password\": \"" + password + "\"}", headers);
    }

    /**
     * Puts the JSON content type ahead of the given header pairs and requires HTTP 200, since the
     * routes used here answer a refusal with 200 and report failure in the body.
     */
    private JsonObject post(String path, String body, String... headers) {
        HttpResponse<byte[]> r = gw.send("POST", path, body, Stream.concat(Stream.of("Content-Type", "application/json"),
            Stream.of(headers)).toArray(String[]::new));
        assertEquals(200, r.statusCode());
        return JsonParser.parseString(GatewayHarness.text(r)).getAsJsonObject();
    }

    /**
     * The audit record of the most recent action, taken from the end of the manager's list; with
     * an empty list the get throws.
     */
    private AuditManager.AuditRecord lastAudit() {
        List<AuditManager.AuditRecord> records = gw.gateway.getAuditManager().getRecords();
        return records.get(records.size() - 1);
    }

    @Test
    void initAnswersTheProjectsPropsAndNotFoundForAnUnknownProject() {
        HttpResponse<byte[]> r = gw.send("GET", "/data/vision/client/init/Alpha", null);
        assertEquals(200, r.statusCode());
        JsonObject init = JsonParser.parseString(GatewayHarness.text(r)).getAsJsonObject();
        // displayTitle is the title given when the project was written, not its name.
        assertEquals("Alpha Plant", init.get("displayTitle").getAsString());
        // Login properties are sent base64-encoded, while general props are left out of the init
        // reply.
        assertEquals(Base64.getEncoder().encodeToString("LOGIN-XML".getBytes(StandardCharsets.UTF_8)),
            init.get("loginProps").getAsString());
        assertFalse(init.has("generalProps"));

        // An unknown project is an HTTP 404 here, unlike the login routes, which answer a failure
        // inside a 200 reply.
        assertEquals(404, gw.send("GET", "/data/vision/client/init/Nope", null).statusCode());
    }

    @Test
    void localesListTheGatewaysLocale() {
        String body = GatewayHarness.text(gw.send("GET", "/data/vision/client/locales", null));
        // The default locale must appear in the array as its quoted toString; the raw body is the
        // failure message.
        assertTrue(JsonParser.parseString(body).getAsJsonArray().toString().contains("\"" + Locale.getDefault() + "\""), body);
    }

    @Test
    void classicLoginOpensASessionAndAWrongPasswordFails() {
        JsonObject ok = login("alice", "secret", BUILD);
        assertTrue(ok.get("success").getAsBoolean(), ok.toString());
        // The reply's sessionId names a real gateway session that holds the user and project
        // names.
        GWSession session = gw.gateway.getGatewaySessionManager().findSession(ok.get("sessionId").getAsString());
        assertEquals("alice", session.getAttribute("userName"));
        assertEquals("Alpha", session.getAttribute("projectName"));
        assertEquals(AuditStatus.GOOD, lastAudit().status());

        JsonObject bad = login("alice", "wrong", BUILD);
        assertFalse(bad.get("success").getAsBoolean());
        // A wrong password gives code 302 and is audited as failed security checks, while the
        // earlier success was audited as good.
        assertEquals(302, bad.get("code").getAsInt());
        assertEquals(AuditStatus.BAD_SECURITY_CHECKS_FAILED, lastAudit().status());
    }

    @Test
    void aLoginOnTheClientsSessionKeepsItsTagCount() {
        String sessionId = login("alice", "secret", BUILD).get("sessionId").getAsString();
        // One tag is subscribed before the second login, so a count of one afterwards shows that
        // the login on the same session kept it.
        ClientSessionSubscriptionManager.get(gw.gateway).subscribe(gw.gateway.getGatewaySessionManager().findSession(sessionId), "[default]Tank/Level");
        // a Lock Screen's unlock logs in on the session, whose client keeps its subscriptions
        assertTrue(login("alice", "secret", BUILD, "X-Ignition-Session", sessionId).get("success").getAsBoolean());
        // The clients listing is read with alice's basic-auth credentials.
        JsonObject clients = JsonParser.parseString(GatewayHarness.text(gw.send("GET", "/data/vision/api/v1/clients", null,
            "Authorization", GatewayHarness.basic("alice", "secret")))).getAsJsonObject();
        assertEquals(1, clients.getAsJsonArray("items").get(0).getAsJsonObject().get("tagCount").getAsInt());
    }

    @Test
    void loginRefusesAUserWithoutARequiredRoleAndAnIncompatibleClient() {
        JsonObject guest = login("bob", "pw", BUILD);
        // bob authenticates but lacks Operator, the role Alpha requires, so he gets 302 and the
        // insufficient-privileges message.
        assertEquals(302, guest.get("code").getAsInt());
        assertEquals("Login failed; insufficient privileges.", guest.get("message").getAsString());

        // A build one above the gateway's gives code 309; after both refusals findSessions(4)
        // returns nothing.
        assertEquals(309, login("alice", "secret", BUILD + 1).get("code").getAsInt());
        assertTrue(gw.gateway.getGatewaySessionManager().findSessions(4).isEmpty());
    }

    @Test
    void idpStartOnAClassicProjectNamesItsStrategyFirst() {
        // Alpha uses classic login, so the identity-provider start route refuses, and its message
        // names the configured strategy first.
        JsonObject r = post("/data/vision/client/login/idp/start?project_name=Alpha&build_number=" + BUILD, "");
        assertFalse(r.get("success").getAsBoolean());
        assertEquals("The project uses CLASSIC authentication, not IDENTITY_PROVIDER.", r.get("message").getAsString());
    }

    @Test
    void aTrialThatHasEndedRefusesTheHandshakeAndTheLogins() {
        // The module is given new LicenseState(true); from then on the handshake reports
        // TrialExpired and each login route answers code 9999 without leaving a session.
        gw.gateway.getModuleManager().getModule("com.garvozo.vision").getInfo().setLicenseState(new LicenseState(true));

        // The handshake reports its outcome in result and code fields rather than success.
        JsonObject handshake = post("/data/vision/client/handshake/Alpha", "{\"versionHash\": 0}");
        assertEquals("error", handshake.get("result").getAsString());
        assertEquals("TrialExpired", handshake.get("code").getAsString());
        assertEquals(9999, login("alice", "secret", BUILD).get("code").getAsInt());
        assertEquals(9999, post("/data/vision/client/login/idp/start?project_name=Alpha&build_number=" + BUILD, "").get("code").getAsInt());
        assertTrue(gw.gateway.getGatewaySessionManager().findSessions(4).isEmpty());
    }

    @Test
    void projectDownloadCarriesTheChecksumOfItsBytesAndNeedsALoggedInSession() throws Exception {
        String sessionId = login("alice", "secret", BUILD).get("sessionId").getAsString();

        // The download uses the session from a successful login and carries a ProjectChecksum
        // header.
        HttpResponse<byte[]> r = gw.send("GET", "/data/vision/client/project/Alpha", null, "X-Ignition-Session", sessionId);
        assertEquals(200, r.statusCode());
        // The header holds the CRC32 of the exact response bytes as the decimal string from
        // Long.toString.
        CRC32 crc = new CRC32();
        crc.update(r.body());
        assertEquals(Long.toString(crc.getValue()), r.headers().firstValue("ProjectChecksum").orElseThrow());
        // The body is gzip-compressed JSON of the project's resources.
        RuntimeResourceCollection project = ProjectEncoder.get().resourceCollectionFromJson(
            new GZIPInputStream(new ByteArrayInputStream(r.body())));
        // Resource types are sorted so the comparison does not depend on the order of resources.
        List<String> types = project.getResources().stream().map(Resource::getResourceType).map(Object::toString).sorted().toList();
        // the gateway-scoped global props stay on the gateway
        assertEquals(List.of("com.garvozo.vision/login-properties", "com.garvozo.vision/windows"), types);
        // After the download the session's maximum inactive interval is one day: 24 * 60 * 60 =
        // 86400 seconds.
        assertEquals(24 * 60 * 60, gw.gateway.getGatewaySessionManager().findSession(sessionId).getMaxInactiveInterval());

        // Without a session header the download is forbidden; with a valid session, an unknown
        // project is not found.
        assertEquals(403, gw.send("GET", "/data/vision/client/project/Alpha", null).statusCode());
        assertEquals(404, gw.send("GET", "/data/vision/client/project/Nope", null, "X-Ignition-Session", sessionId).statusCode());
        assertNotNull(sessionId);
    }
}

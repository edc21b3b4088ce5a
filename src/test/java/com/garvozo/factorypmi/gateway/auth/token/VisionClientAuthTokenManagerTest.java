/*
 * Tests the manager that keeps project-scoped client auth tokens: adding, looking up with a touch,
 * expiry after the project's inactivity timeout, persistence across a gateway restart, and the
 * HTTP logout and token-login routes. Records are keyed by an id derived from the raw token bytes,
 * so two records built from the same token string collide. Most tests pass explicit instants to
 * getAndTouch and sweep, so expiry is decided by the given time rather than the clock. The
 * exception is the test where a real client session drives the touches.
 */
package com.garvozo.factorypmi.gateway.auth.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.runtime.ClientGatewayConnection;
import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.servlets.GWSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisionClientAuthTokenManagerTest {
    /**
     * Used as both the created and touched time of every record built by record(), so later times
     * in the tests are offsets from it.
     */
    private static final Instant T0 = Instant.parse("2025-01-01T08:00:00Z");
    /**
     * Shared by every record the record() helper builds, so tests can compare the user context
     * that comes back against it.
     */
    private static final WebAuthUserContext ALICE =
        new WebAuthUserContext("corp-idp", new WebAuthUser("alice", List.of("Operator"), "id-token"), null, List.of("Plant"));

    @TempDir
    Path dir;

    @BeforeEach
    void projects() throws Exception {
        // Writes project Alpha with one window and default login properties; the expiry test
        // relies on those defaults for its ten-minute inactivity limit.
        GatewayHarness.writeProject(dir, "Alpha", "Alpha", true, false, "com.garvozo.vision/windows/Main", "C", "<w/>");
    }

    /**
     * The id comes from the token's UTF-8 bytes, so two calls with the same token give records
     * with equal ids.
     */
    private static ProjectAuthTokenRecord record(String token, String project) {
        return ProjectAuthTokenRecord.builder()
            .setId(AuthTokenRecord.Id.fromAuthToken(token.getBytes(StandardCharsets.UTF_8)))
            .setCreated(T0).setTouched(T0).setWebAuthUserContext(ALICE).setProject(project)
            .build();
    }

    @Test
    void issuedTokenIsCheckedTouchedAndExpiresAfterTheProjectsInactivityTimeout() throws Exception {
        try (GatewayHarness gw = GatewayHarness.startUnserved(dir, "gw")) {
            VisionClientAuthTokenManager tokens = gw.hook.getAuthTokenManager();
            ProjectAuthTokenRecord issued = record("token-1", "Alpha");
            // add returns empty for a new id and the record already stored for a duplicate id,
            // leaving the first record in place.
            assertTrue(tokens.add(issued).isEmpty());
            assertEquals(issued, tokens.add(record("token-1", "Alpha")).orElseThrow());

            Instant later = T0.plus(Duration.ofMinutes(5));
            // Five minutes after creation is within the limit; the lookup moves the touched time
            // to the given instant, which starts the next inactivity window.
            ProjectAuthTokenRecord checked = tokens.getAndTouch(issued.getId(), later).orElseThrow();
            assertEquals(later, checked.getTouched());
            assertEquals(ALICE, checked.getWebAuthUserContext());

            // the project's login props (defaults) allow 10 minutes without use
            assertTrue(tokens.getAndTouch(issued.getId(), later.plus(Duration.ofMinutes(11))).isEmpty());
            // Eleven minutes after the touch at minute five exceeds the ten-minute limit, so the
            // lookup was empty and the expired record was also removed from the store.
            assertTrue(tokens.getRecords().isEmpty());

            // A record for a project that does not exist is stored but not returned, even at its
            // own creation time.
            ProjectAuthTokenRecord orphan = record("token-2", "Gone");
            tokens.add(orphan);
            assertTrue(tokens.getAndTouch(orphan.getId(), T0).isEmpty());
        }
    }

    @Test
    void tokensAreKeptAcrossARestartOfTheGateway() throws Exception {
        // Built outside both harnesses so that the same id can be looked up after the restart.
        ProjectAuthTokenRecord issued = record("token-1", "Alpha");
        try (GatewayHarness gw = GatewayHarness.startUnserved(dir, "gw")) {
            gw.hook.getAuthTokenManager().add(issued);
        }
        // A second harness over the same directory reads back the record written by the first,
        // including its project and user context.
        try (GatewayHarness gw = GatewayHarness.startUnserved(dir, "gw")) {
            ProjectAuthTokenRecord back = gw.hook.getAuthTokenManager().getAndTouch(issued.getId(), T0).orElseThrow();
            assertEquals("Alpha", back.getProject());
            assertEquals(ALICE, back.getWebAuthUserContext());
        }
    }

    @Test
    void aClientsCallsInItsSessionKeepTheSessionsTokenInUse() throws Exception {
        try (GatewayHarness gw = GatewayHarness.sample(dir.resolve("data"))) {
            VisionClientAuthTokenManager tokens = gw.hook.getAuthTokenManager();
            // a token of the sample's identity provider project, logged in with as the client does
            byte[] token = "token-1".getBytes(StandardCharsets.UTF_8);
            // A record for the sample's "idp" project, created and touched now so the client's
            // login falls inside its timeout.
            ProjectAuthTokenRecord issued = ProjectAuthTokenRecord.builder().setId(AuthTokenRecord.Id.fromAuthToken(token))
                .setCreated(Instant.now()).setTouched(Instant.now()).setProject("idp")
                .setWebAuthUserContext(new WebAuthUserContext("default", new WebAuthUser("alice", List.of(), "id-token"), null, List.of())).build();
            tokens.add(issued);
            ClientGatewayConnection client = gw.connect(dir.resolve("client"));
            // The client sends the raw token base64url-encoded without padding.
            client.tokenLogin("idp", Base64.getUrlEncoder().withoutPadding().encodeToString(token));
            // The touch written by the login is the baseline; changes after it are collected by
            // the listener added next.
            Instant login = tokens.getRecords().get(0).getTouched();
            List<Object> stored = new CopyOnWriteArrayList<>();
            tokens.addChangeListener(stored::add);

            // A short pause so the client's calls come measurably after the login's touch.
            Thread.sleep(20);
            client.updateGatewayMetaInfo();
            client.updateGatewayMetaInfo();
            // unused since the login, the token would have expired just after the project's 10 minutes
            tokens.sweep(login.plus(Duration.ofMinutes(10)).plusMillis(10));
            // Sweeping ten minutes and ten milliseconds after the login would drop a token unused
            // since then; it is still kept, so the session's calls counted as use even though the
            // check below shows they wrote no new touch.
            assertEquals(List.of(issued.getId()), tokens.getRecords().stream().map(AuthTokenRecord::getId).toList());
            // the calls within a minute of the login's touch store no touch
            assertEquals(List.of(), stored);
        }
    }

    @Test
    void logoutRevokesTheSessionsTokenAndABlankTokenLoginFails() throws Exception {
        try (GatewayHarness gw = GatewayHarness.start(dir)) {
            ProjectAuthTokenRecord issued = record("token-1", "Alpha");
            gw.hook.getAuthTokenManager().add(issued);
            GWSession session = gw.gateway.getGatewaySessionManager().createSession();
            session.setAttribute("auth-token", new VisionClientAuthTokenSessionAttribute(issued.getId()));

            // The logout route finds the token through the session's auth-token attribute, revokes
            // its record and invalidates the session.
            assertEquals(200, gw.send("POST", "/data/vision/client/logout", null, "X-Ignition-Session", session.getId()).statusCode());
            assertFalse(session.isValid());
            assertTrue(gw.hook.getAuthTokenManager().getRecords().isEmpty());

            // A token login whose body is a single space is refused in the JSON body with success
            // false and code 302.
            JsonObject blank = JsonParser.parseString(GatewayHarness.text(gw.send("POST",
                "/data/vision/client/login/token?project_name=Alpha&build_number=1", " "))).getAsJsonObject();
            assertFalse(blank.get("success").getAsBoolean());
            assertEquals(302, blank.get("code").getAsInt());
        }
    }
}

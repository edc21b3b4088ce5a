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
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisionClientAuthTokenManagerTest {
    private static final Instant T0 = Instant.parse("2025-01-01T08:00:00Z");
    private static final WebAuthUserContext ALICE =
        new WebAuthUserContext("corp-idp", new WebAuthUser("alice", List.of("Operator"), "id-token"), null, List.of("Plant"));

    @TempDir
    Path dir;

    @BeforeEach
    void projects() throws Exception {
        GatewayHarness.writeProject(dir, "Alpha", "Alpha", true, false, "com.garvozo.vision/windows/Main", "C", "<w/>");
    }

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
            assertTrue(tokens.add(issued).isEmpty());
            assertEquals(issued, tokens.add(record("token-1", "Alpha")).orElseThrow());

            Instant later = T0.plus(Duration.ofMinutes(5));
            ProjectAuthTokenRecord checked = tokens.getAndTouch(issued.getId(), later).orElseThrow();
            assertEquals(later, checked.getTouched());
            assertEquals(ALICE, checked.getWebAuthUserContext());

            // the project's login props (defaults) allow 10 minutes without use
            assertTrue(tokens.getAndTouch(issued.getId(), later.plus(Duration.ofMinutes(11))).isEmpty());
            assertTrue(tokens.getRecords().isEmpty());

            ProjectAuthTokenRecord orphan = record("token-2", "Gone");
            tokens.add(orphan);
            assertTrue(tokens.getAndTouch(orphan.getId(), T0).isEmpty());
        }
    }

    @Test
    void tokensAreKeptAcrossARestartOfTheGateway() throws Exception {
        ProjectAuthTokenRecord issued = record("token-1", "Alpha");
        try (GatewayHarness gw = GatewayHarness.startUnserved(dir, "gw")) {
            gw.hook.getAuthTokenManager().add(issued);
        }
        try (GatewayHarness gw = GatewayHarness.startUnserved(dir, "gw")) {
            ProjectAuthTokenRecord back = gw.hook.getAuthTokenManager().getAndTouch(issued.getId(), T0).orElseThrow();
            assertEquals("Alpha", back.getProject());
            assertEquals(ALICE, back.getWebAuthUserContext());
        }
    }

    @Test
    void aClientsCallsInItsSessionKeepTheSessionsTokenInUse() throws Exception {
        try (GatewayHarness gw = GatewayHarness.start(dir)) {
            Instant now = Instant.now();
            // the token was last used 9 of the project's 10 minutes of inactivity ago
            ProjectAuthTokenRecord issued = ProjectAuthTokenRecord.builder(record("token-1", "Alpha")).setTouched(now.minus(Duration.ofMinutes(9))).build();
            gw.hook.getAuthTokenManager().add(issued);
            ClientGatewayConnection client = gw.connect(dir.resolve("client"));
            gw.gateway.getGatewaySessionManager().findSessions(4).get(0).setAttribute("auth-token", new VisionClientAuthTokenSessionAttribute(issued.getId()));
            List<Object> stored = new java.util.concurrent.CopyOnWriteArrayList<>();
            gw.hook.getAuthTokenManager().addChangeListener(stored::add);

            client.updateGatewayMetaInfo();
            gw.hook.getAuthTokenManager().sweep(now.plus(Duration.ofMinutes(2)));
            assertEquals(List.of(issued.getId()), gw.hook.getAuthTokenManager().getRecords().stream().map(AuthTokenRecord::getId).toList());
            // the calls within a minute store the touch once, not each
            client.updateGatewayMetaInfo();
            client.updateGatewayMetaInfo();
            assertEquals(1, stored.size());
        }
    }

    @Test
    void logoutRevokesTheSessionsTokenAndABlankTokenLoginFails() throws Exception {
        try (GatewayHarness gw = GatewayHarness.start(dir)) {
            ProjectAuthTokenRecord issued = record("token-1", "Alpha");
            gw.hook.getAuthTokenManager().add(issued);
            GWSession session = gw.gateway.getGatewaySessionManager().createSession();
            session.setAttribute("auth-token", new VisionClientAuthTokenSessionAttribute(issued.getId()));

            assertEquals(200, gw.send("POST", "/data/vision/client/logout", null, "X-Ignition-Session", session.getId()).statusCode());
            assertFalse(session.isValid());
            assertTrue(gw.hook.getAuthTokenManager().getRecords().isEmpty());

            JsonObject blank = JsonParser.parseString(GatewayHarness.text(gw.send("POST",
                "/data/vision/client/login/token?project_name=Alpha&build_number=1", " "))).getAsJsonObject();
            assertFalse(blank.get("success").getAsBoolean());
            assertEquals(302, blank.get("code").getAsInt());
        }
    }
}

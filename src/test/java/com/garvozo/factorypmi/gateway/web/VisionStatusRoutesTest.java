/*
 * Tests the status API that lists connected clients and terminates one. Sessions are created
 * directly in the session manager and given the attributes the listing reads: user, project, host,
 * address, time zone and memory. Requests carry basic auth for an admin user added to the gateway
 * host.
 */
package com.garvozo.factorypmi.gateway.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.ignition.gateway.servlets.GWSession;

import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisionStatusRoutesTest {
    @TempDir
    Path dir;

    /**
     * Sets the session attributes the clients listing turns into fields; the second element of
     * memUsed comes back as the memory max.
     */
    private static GWSession client(GatewayHarness gw, String user) {
        GWSession s = gw.gateway.getGatewaySessionManager().createSession();
        s.setAttribute("userName", user);
        s.setAttribute("projectName", "Alpha");
        s.setAttribute("remoteHost", "panel-7");
        s.setAttribute("remoteAddr", "10.0.0.7");
        s.setAttribute("timezone", TimeZone.getTimeZone("Asia/Kolkata"));
        s.setAttribute("memUsed", new long[]{64, 256});
        return s;
    }

    @Test
    void listsConnectedClientsAndTerminatesOneById() throws Exception {
        try (GatewayHarness gw = GatewayHarness.start(dir)) {
            GatewayHost.addUserSource(gw.gateway, "admin", "password");
            String admin = GatewayHarness.basic("admin", "password");
            GWSession alice = client(gw, "alice");
            client(gw, "bob");
            // This session, made with createSession(2), is left out of the listing: the total
            // below counts only alice and bob.
            gw.gateway.getGatewaySessionManager().createSession(2).setAttribute("userName", "designer");

            JsonObject list = JsonParser.parseString(GatewayHarness.text(
                gw.send("GET", "/data/vision/api/v1/clients?filter=ALI", null, "Authorization", admin))).getAsJsonObject();
            assertEquals(2, list.getAsJsonObject("metadata").get("total").getAsInt());
            JsonArray items = list.getAsJsonArray("items");
            assertEquals(1, items.size());
            JsonObject item = items.get(0).getAsJsonObject();
            assertEquals(alice.getPublicId(), item.get("id").getAsString());
            // The address joins host and IP as "host (address)"; the time zone is its id padded
            // with spaces and followed by its GMT offset.
            assertEquals("panel-7 (10.0.0.7)", item.get("address").getAsString());
            assertEquals("Asia/Kolkata       [GMT+5:30]", item.get("timezone").getAsString());
            assertEquals(256, item.getAsJsonObject("memory").get("max").getAsLong());

            // Deletion is by public id; it invalidates the session and queues a remote-terminate
            // notification for its client.
            var deleted = gw.send("DELETE", "/data/vision/api/v1/client/" + alice.getPublicId(), null, "Authorization", admin);
            assertEquals(200, deleted.statusCode());
            assertFalse(alice.isValid());
            assertTrue(alice.getPendingNotifications().get(0).contains("remote-terminate"));
            // Only bob's session is left among those findSessions(4) returns.
            assertEquals(1, gw.gateway.getGatewaySessionManager().findSessions(4).size());

            // A repeated delete, or a lookup of an unknown id, answers 404.
            assertEquals(404, gw.send("DELETE", "/data/vision/api/v1/client/" + alice.getPublicId(), null, "Authorization", admin).statusCode());
            assertEquals(404, gw.send("GET", "/data/vision/api/v1/client/NOPE", null, "Authorization", admin).statusCode());
        }
    }
}

package com.garvozo.factorypmi.gateway.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.web.WebServerConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisionLaunchServletTest {
    private static final String WINDOW = "com.garvozo.vision/windows/Main";

    @TempDir
    Path dir;

    /**
     * Names are sorted so the check does not depend on the order the servlet lists projects.
     */
    private static List<String> names(JsonArray records) {
        List<String> out = new ArrayList<>();
        records.forEach(r -> out.add(r.getAsJsonObject().get("projectName").getAsString()));
        out.sort(null);
        return out;
    }

    @Test
    void listsEnabledProjectsWithWindowsAndAnswersForOneProject() throws Exception {
        GatewayHarness.writeProject(dir, "Alpha", "Alpha Plant", true, false, WINDOW, "C", "<w/>");
        GatewayHarness.writeProject(dir, "Beta", "Beta Plant", true, false, WINDOW, "C", "<w/>");
        // Off is disabled, Base is written with the fifth flag set and Empty has no window; none
        // of them may be listed.
        GatewayHarness.writeProject(dir, "Off", "Off", false, false, WINDOW, "C", "<w/>");
        GatewayHarness.writeProject(dir, "Base", "Base", true, true, WINDOW, "C", "<w/>");
        GatewayHarness.writeProject(dir, "Empty", "Empty", true, false, "ignition/global-props", "G",
            "<objects><o cls=\"com.garvozo.ignition.common.project.GlobalProps\"/></objects>");
        try (GatewayHarness gw = GatewayHarness.start(dir)) {
            JsonArray all = JsonParser.parseString(GatewayHarness.text(gw.send("GET", "/system/launchVision", null))).getAsJsonArray();
            assertEquals(List.of("Alpha", "Beta"), names(all));

            JsonArray one = JsonParser.parseString(
                GatewayHarness.text(gw.send("GET", "/system/launchVision?projectName=Beta", null))).getAsJsonArray();
            assertEquals(1, one.size());
            JsonObject beta = one.get(0).getAsJsonObject();
            assertEquals("Beta Plant", beta.get("title").getAsString());
            // With no description of its own, the description is the title followed by " project".
            assertEquals("Beta Plant project", beta.get("description").getAsString());
            // The address names localhost although the harness connects through 127.0.0.1.
            assertEquals(gw.baseUrl().replace("127.0.0.1", "localhost"), beta.get("gatewayAddress").getAsString());
            assertTrue(beta.get("enableDirect3d").getAsBoolean());
        }
    }

    @Test
    void leavesProjectsOutWhenTheGatewayAddressIsUnknown() throws Exception {
        GatewayHarness.writeProject(dir, "Alpha", "Alpha", true, false, WINDOW, "C", "<w/>");
        try (GatewayHarness gw = GatewayHarness.start(dir)) {
            String url = gw.baseUrl();
            // A config with no host leaves the gateway address unknown; the URL is read before the
            // change.
            gw.gateway.getWebResourceManager().getWebServerManager().setConfig(new WebServerConfig(null, 0, 0, false));
            var response = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(url + "/system/launchVision")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            // An unknown address yields an empty list with status 200, not an error.
            assertEquals("[]", response.body());
        }
    }
}

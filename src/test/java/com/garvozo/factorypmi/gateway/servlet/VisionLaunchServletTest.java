/*
 * Tests the gateway's Vision launch endpoint and its URL proxy servlet. GatewayHarness writes
 * project folders into a temporary directory, starts a gateway on them and sends requests to it.
 * The first two tests check which projects /system/launchVision lists and what it answers for one
 * project. The third test calls HttpStreamProxy.doGet directly, with proxied request and response
 * objects, and reads back the status and body it produced.
 */
package com.garvozo.factorypmi.gateway.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.web.WebServerConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisionLaunchServletTest {
    /**
     * Resource path of a window; projects written with it have a window, while the Empty project
     * below has none.
     */
    private static final String WINDOW = "com.garvozo.vision/windows/Main";

    @TempDir
    Path dir;

    /**
     * Sorted so that the comparison does not depend on the order of the records.
     */
    private static List<String> names(JsonArray records) {
        List<String> out = new ArrayList<>();
        records.forEach(r -> out.add(r.getAsJsonObject().get("projectName").getAsString()));
        out.sort(null);
        return out;
    }

    @Test
    void listsEnabledProjectsWithWindowsAndAnswersForOneProject() throws Exception {
        // Only Alpha and Beta are expected to be listed: Off differs from them in the first flag,
        // Base in the second, and Empty has only global props and no window.
        GatewayHarness.writeProject(dir, "Alpha", "Alpha Plant", true, false, WINDOW, "C", "<w/>");
        GatewayHarness.writeProject(dir, "Beta", "Beta Plant", true, false, WINDOW, "C", "<w/>");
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
            assertEquals("Beta Plant project", beta.get("description").getAsString());
            assertEquals(gw.baseUrl().replace("127.0.0.1", "localhost"), beta.get("gatewayAddress").getAsString());
            assertTrue(beta.get("enableDirect3d").getAsBoolean());
        }
    }

    @Test
    void leavesProjectsOutWhenTheGatewayAddressIsUnknown() throws Exception {
        GatewayHarness.writeProject(dir, "Alpha", "Alpha", true, false, WINDOW, "C", "<w/>");
        try (GatewayHarness gw = GatewayHarness.start(dir)) {
            String url = gw.baseUrl();
            // The web server config is replaced by one with a null first argument after the URL is
            // read, and the request still succeeds with 200 and an empty list.
            gw.gateway.getWebResourceManager().getWebServerManager().setConfig(new WebServerConfig(null, 0, 0, false));
            var response = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(url + "/system/launchVision")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertEquals("[]", response.body());
        }
    }

    /** The status and body the URL proxy servlet answers for the url parameter. */
    private static String proxy(String url) throws Exception {
        // A one-element array so that the lambda can write to it; it stays 200 when sendError is
        // never called.
        int[] status = {200};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects every byte the servlet writes; isReady always answers true.
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            @Override
            public void write(int b) {
                body.write(b);
            }
        };
        // getParameter("url") returns the given URL and every other call returns null; the name is
        // checked first, so a[0] is read only for getParameter.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(VisionLaunchServletTest.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> "getParameter".equals(m.getName()) && "url".equals(a[0]) ? url : null);
        // sendError records its code, getOutputStream returns the collecting stream, and every
        // other call returns null.
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(VisionLaunchServletTest.class.getClassLoader(),
            new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> switch (m.getName()) {
                case "sendError" -> {
                    status[0] = (int) a[0];
                    yield null;
                }
                case "getOutputStream" -> out;
                default -> null;
            });
        new HttpStreamProxy().doGet(req, resp);
        // Formats the result as status, space, body, so a refusal with no body reads "403 ".
        return status[0] + " " + body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void urlProxyFetchesOnlyTheAllowedHosts() throws Exception {
        // Port 0 lets the system choose a free port, read back below; every path answers 200 with
        // the body page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "page".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.setProperty("vision.urlproxy.allowedHosts", "127.0.0.1");
        try {
            int port = server.getAddress().getPort();
            assertEquals("200 page", proxy("http://127.0.0.1:" + port + "/"));
            assertEquals("403 ", proxy("http://localhost:" + port + "/"));
        } finally {
            // Clears the property and stops the server even when an assertion fails, so later
            // tests do not inherit them.
            System.clearProperty("vision.urlproxy.allowedHosts");
            server.stop(0);
        }
    }
}

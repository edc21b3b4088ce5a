package com.garvozo.factorypmi.gateway;

import com.garvozo.factorypmi.application.runtime.ClientGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.launch.host.HostLaunchContext;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.ignition.gateway.model.ModuleInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.RootPaneContainer;

import org.apache.commons.io.FileUtils;

/**
 * Test host: a stand-in gateway with the Vision hook set up and started by the stand-in's gateway
 * host, its servlets and routes served from an embedded Jetty on 127.0.0.1 (servlets under
 * /system/{name}, routes under /data/vision), projects read from a folder.
 */
public final class GatewayHarness implements AutoCloseable {
    public final IgnitionGateway gateway;
    public final VisionGatewayHook hook;
    private final GatewayHost host;
    /**
     * One HTTP client is shared by all requests. Connecting may take 5 seconds, and each request
     * has 20 seconds (see send).
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Installs the Vision hook under the "com.garvozo.vision" id and starts the modules. It serves
     * HTTP only if serve is set; port 0 lets the host pick a free one.
     */
    private GatewayHarness(Path dataDir, Path projectsDir, String systemName, boolean serve) throws Exception {
        gateway = new IgnitionGateway(dataDir, projectsDir, systemName);
        hook = new VisionGatewayHook();
        host = new GatewayHost(gateway);
        host.install(new ModuleInfo("com.garvozo.vision", "Vision", "11.0.0", new LicenseState()), hook);
        host.startModules();
        if (serve) {
            host.serve(0);
        }
    }

    /**
     * The hook is looked up by the same module id and cast. Anything else installed under that id
     * makes the cast fail.
     */
    private GatewayHarness(GatewayHost host) throws Exception {
        this.host = host;
        gateway = host.getGateway();
        hook = (VisionGatewayHook) gateway.getModuleManager().getModule("com.garvozo.vision").getHook();
        host.serve(0);
    }

    /** An example gateway's settings file (read from the repository root), its data folder moved to dataDir. */
    public static Properties settings(String file, Path dataDir) throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(file))) {
            settings.load(in);
        }
        // Replaces the file's data folder, so each test's gateway data stays in its own folder.
        settings.setProperty("data", dataDir.toString());
        return settings;
    }

    /**
     * The example gateway's settings (sample/gateway.properties) on a copy of the sample projects in
     * dir/projects (copied once, so that a gateway started again finds its changes), its data in dir/data.
     */
    public static Properties sampleCopy(Path dir) throws IOException {
        Properties settings = settings("sample/gateway.properties", dir.resolve("data"));
        Path projects = dir.resolve("projects");
        // The copy happens only when the folder is missing. A gateway started again on the same
        // dir keeps the changes the first one made.
        if (!Files.isDirectory(projects)) {
            FileUtils.copyDirectory(Path.of("sample", "projects").toFile(), projects.toFile());
        }
        settings.setProperty("projects", projects.toString());
        return settings;
    }

    /** The example gateway as sample/gateway.properties says (its data in dataDir), served on a free port. */
    public static GatewayHarness sample(Path dataDir) throws Exception {
        return new GatewayHarness(GatewayHost.fromSettings(settings("sample/gateway.properties", dataDir)));
    }

    public GatewayHost host() {
        return host;
    }

    /** A client's connection to this gateway (the client's own, over HTTP), connected, not logged in; the client's connection from now on. */
    public ClientGatewayConnection connect(Path cacheDir) throws Exception {
        AbstractGatewayConnection.setInvokerFactory(null);
        HostLaunchContext launch = launchContext(cacheDir);
        ClientGatewayConnection connection = new ClientGatewayConnection(launch);
        // Registered as the client's connection before it connects; a later connect replaces it.
        GatewayConnectionManager.setConnection(connection);
        connection.connect(GatewayConnectionManager.toHttpURLList(launch.getGatewayAddresses()));
        return connection;
    }

    /** A launcher's context for a client of the sample project of this gateway, without a window. */
    public HostLaunchContext launchContext(Path cacheDir) {
        // Without a window, there is no root pane and setContent does nothing.
        return new HostLaunchContext(GatewayAddress.parse(baseUrl()), "sample", "C", cacheDir) {
            @Override
            public RootPaneContainer getRootPaneContainer() {
                return null;
            }

            @Override
            public void setContent(LaunchContext context, LaunchableApp app) {
            }
        };
    }

    /** A gateway whose projects folder is dir/projects (write the projects before), served on a free port. */
    public static GatewayHarness start(Path dir) throws Exception {
        return new GatewayHarness(dir.resolve("data"), dir.resolve("projects"), "gw-" + dir.getFileName(), true);
    }

    /** A gateway of the projects folder, with its data in dataDir, served on a free port (as the example gateway). */
    public static GatewayHarness start(Path projectsDir, Path dataDir) throws Exception {
        return new GatewayHarness(dataDir, projectsDir, "gateway", true);
    }

    /** A gateway of the system name that isn't served over HTTP. */
    public static GatewayHarness startUnserved(Path dir, String systemName) throws Exception {
        return new GatewayHarness(dir.resolve("data"), dir.resolve("projects"), systemName, false);
    }

    public String baseUrl() {
        // The port is read from the web server's config, not fixed, because the harness serves on
        // port 0.
        return "http://127.0.0.1:" + gateway.getWebResourceManager().getWebServerManager().getConfig().getHttpPort();
    }

    /** Sends the request (path below the server root); headers as name, value pairs. */
    public HttpResponse<byte[]> send(String method, String path, String body, String... headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(Duration.ofSeconds(20))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read in pairs. A trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        try {
            return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The Authorization header of the user and password (HTTP Basic). */
    public static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /** Waits until the gateway's execution manager has run what was queued before. */
    public void awaitQueuedTasks() throws InterruptedException {
        // The latch task is queued behind earlier work. If it hasn't run after 10 seconds, the
        // caller gets an exception instead of hanging.
        CountDownLatch latch = new CountDownLatch(1);
        gateway.getExecutionManager().executeOnce(latch::countDown);
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Queued tasks did not finish");
        }
    }

    /**
     * Writes a project folder: resources given as "module/type/path", each followed by its scope
     * letters and its data (written as data.bin).
     */
    public static void writeProject(Path dir, String name, String title, boolean enabled, boolean inheritable,
                                    String... resources) throws IOException {
        Path p = dir.resolve("projects").resolve(name);
        Files.createDirectories(p);
        Files.writeString(p.resolve("project.json"), String.format(
            "{\"title\": \"%s\", \"description\": \"%s project\", \"enabled\": %s, \"inheritable\": %s}",
            title, title, enabled, inheritable));
        // Resources are read in threes: path, scope, data. A trailing group of fewer than three is
        // ignored, so seven strings write two resources.
        for (int i = 0; i + 2 < resources.length; i += 3) {
            Path r = p.resolve(resources[i]);
            Files.createDirectories(r);
            Files.writeString(r.resolve("resource.json"), "{\"scope\": \"" + resources[i + 1] + "\", \"version\": 1}");
            Files.writeString(r.resolve("data.bin"), resources[i + 2]);
        }
    }

    @Override
    public void close() throws Exception {
        host.close();
    }
}

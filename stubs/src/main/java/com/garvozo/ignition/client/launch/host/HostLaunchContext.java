// Stand-in for the host platform: what a launcher hands the client or designer it starts: the
// gateway address, the project and scope, a cache folder (the project cache, written with its
// check file: the project's CRC32, then the CRC32 of those 8 bytes; the gateway's translations,
// downloaded), launch attributes; it is also the launch parent, in a window that the launcher gives.
package com.garvozo.ignition.client.launch.host;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;

import com.garvozo.ignition.client.launch.LaunchParent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.swing.RootPaneContainer;

public abstract class HostLaunchContext implements LaunchContext, LaunchParent {
    private final GatewayAddress address;
    private final String projectName;
    private final String scopeCode;
    protected final Path cacheDir;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    /** @param address the gateway's address, null for none */
    protected HostLaunchContext(GatewayAddress address, String projectName, String scopeCode, Path cacheDir) {
        this.address = address;
        this.projectName = projectName;
        this.scopeCode = scopeCode;
        this.cacheDir = cacheDir;
    }

    @Override
    public LaunchParent getParent() {
        return this;
    }

    @Override
    public GatewayAddress getGatewayAddress() {
        return address;
    }

    @Override
    public List<GatewayAddress> getGatewayAddresses() {
        return address == null ? List.of() : List.of(address);
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public String getScopeCode() {
        return scopeCode;
    }

    @Override
    public File getGwCacheDir() {
        return cacheDir.toFile();
    }

    @Override
    public File getResourceDir() {
        return cacheDir.resolve("resources").toFile();
    }

    @Override
    public File getProjectCacheFile() {
        return cacheDir.resolve(projectName + ".json").toFile();
    }

    @Override
    public File getProjectCacheChkFile() {
        return cacheDir.resolve(projectName + ".chk").toFile();
    }

    @Override
    public void updateProjectCache(WritableProject project) throws IOException {
        Files.createDirectories(cacheDir);
        CRC32 crc = new CRC32();
        try (OutputStream out = new CheckedOutputStream(Files.newOutputStream(getProjectCacheFile().toPath()), crc)) {
            project.write(out);
        }
        byte[] projectCrc = ByteBuffer.allocate(8).putLong(crc.getValue()).array();
        CRC32 chk = new CRC32();
        chk.update(projectCrc);
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(getProjectCacheChkFile().toPath()))) {
            out.write(projectCrc);
            out.writeLong(chk.getValue());
        }
    }

    @Override
    public File getTranslationDBLocation() {
        return cacheDir.resolve("translations.bin").toFile();
    }

    /** Writes the gateway's translations (GET /system/translations) where the client reads them. */
    public void downloadTranslations() throws IOException, InterruptedException {
        Files.createDirectories(cacheDir);
        HttpResponse<Path> r = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(address.toParseableString() + "/system/translations")).build(),
            HttpResponse.BodyHandlers.ofFile(getTranslationDBLocation().toPath()));
        if (r.statusCode() != 200) {
            Files.deleteIfExists(r.body());
            throw new IOException("The gateway answered " + r.statusCode() + " for its translations");
        }
    }

    @Override
    public byte[] getUserObject() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Object getAttribute(String name, Object defaultValue) {
        return attributes.getOrDefault(name, defaultValue);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void log(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    @Override
    public LaunchFlavor getLaunchFlavor() {
        return LaunchFlavor.JWS_WINDOWED;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public abstract RootPaneContainer getRootPaneContainer();

    @Override
    public void restart(List<GatewayAddress> addresses, String projectName, String scopeCode, byte[] userObject) {
        throw new UnsupportedOperationException("The example host starts one project; start it again.");
    }
}

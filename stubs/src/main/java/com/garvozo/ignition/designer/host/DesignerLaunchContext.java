// Stand-in for the host platform: what the designer launcher hands the designer: the gateway
// address, the project, a cache folder, launch attributes, and the launch parent (the designer's
// main window, launched windowed).
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchParent;
import com.garvozo.ignition.client.launch.LaunchableApp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.RootPaneContainer;

public final class DesignerLaunchContext implements LaunchContext, LaunchParent {
    private final GatewayAddress address;
    private final String projectName;
    private final Path cacheDir;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile RootPaneContainer window;

    /** @param address the gateway's address, null for none */
    public DesignerLaunchContext(GatewayAddress address, String projectName, Path cacheDir) {
        this.address = address;
        this.projectName = projectName;
        this.cacheDir = cacheDir;
    }

    /** The designer's main window. */
    public void setWindow(RootPaneContainer window) {
        this.window = window;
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
        return "D";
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
        try (OutputStream out = Files.newOutputStream(getProjectCacheFile().toPath())) {
            project.write(out);
        }
    }

    @Override
    public File getTranslationDBLocation() {
        return cacheDir.resolve("translations.bin").toFile();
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
    public RootPaneContainer getRootPaneContainer() {
        return window;
    }

    /** Shows the app in the designer's window. */
    @Override
    public void setContent(LaunchContext context, LaunchableApp app) {
        window.getContentPane().removeAll();
        window.getContentPane().add(app);
    }

    @Override
    public void restart(List<GatewayAddress> addresses, String projectName, String scopeCode, byte[] userObject) {
        throw new UnsupportedOperationException("The example designer opens one project; start it again.");
    }
}

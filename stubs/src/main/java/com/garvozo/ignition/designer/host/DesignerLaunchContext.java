// Stand-in for the host platform: what the designer launcher hands the designer: the gateway
// address, the project, a cache folder, launch attributes, and the launch parent (the designer's
// main window, launched windowed). It puts the launcher's launchclient.jar in the cache folder, which
// a designer's Tools > Launch Project runs clients with: a jar of no classes whose manifest's
// Class-Path names the designer's own classpath entries, so the launcher's bootstrap
// (BootstrapSwing) and the client run on the designer's classes.
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.launch.host.HostLaunchContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.RootPaneContainer;

public final class DesignerLaunchContext extends HostLaunchContext {
    private volatile RootPaneContainer window;

    /** @param address the gateway's address, null for none */
    public DesignerLaunchContext(GatewayAddress address, String projectName, Path cacheDir) {
        super(address, projectName, "D", cacheDir);
    }

    /**
     * Writes launchclient.jar to the cache folder: its manifest's Class-Path holds the URLs of this
     * designer's classpath (those of its class loaders, then java.class.path's).
     */
    public void writeLaunchClientJar() throws IOException {
        Set<String> classPath = new LinkedHashSet<>();
        for (ClassLoader l = getClass().getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (URL url : u.getURLs()) {
                    classPath.add(url.toExternalForm());
                }
            }
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                classPath.add(Path.of(entry).toAbsolutePath().toUri().toString());
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", classPath));
        Files.createDirectories(cacheDir);
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(cacheDir.resolve("launchclient.jar")), manifest)) {
            // the manifest only
        }
    }

    /** The designer's main window. */
    public void setWindow(RootPaneContainer window) {
        this.window = window;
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
}

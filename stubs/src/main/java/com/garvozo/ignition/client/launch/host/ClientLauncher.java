// Stand-in for the host platform: a minimal client launcher. It makes the launch context (gateway
// address, project, cache folder) and a frame as launch parent, and starts the client as the
// launcher does: ClientLaunchHook's staticSetup, setup as a launch step (its messages printed),
// then startup, which shows the client in the frame. Calls to the gateway go over HTTP. The
// project cache is written with its check file (the project's CRC32, then the CRC32 of those 8 bytes).
// Run: ClientLauncher SETTINGS_FILE [GATEWAY_ADDRESS]  (see sample/client.properties).
package com.garvozo.ignition.client.launch.host;

import com.garvozo.factorypmi.application.runtime.ClientLaunchHook;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchParent;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;

import java.awt.EventQueue;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

public final class ClientLauncher implements LaunchContext, LaunchParent {
    private final GatewayAddress address;
    private final String projectName;
    private final Path cacheDir;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final ClientLaunchHook hook = new ClientLaunchHook();
    private JFrame frame;

    private ClientLauncher(GatewayAddress address, String projectName, Path cacheDir) {
        this.address = address;
        this.projectName = projectName;
        this.cacheDir = cacheDir;
    }

    /** Launches the client of the settings: gateway (address), project and cache (folder). */
    public static ClientLauncher launch(Properties settings) throws Exception {
        ClientLauncher l = new ClientLauncher(GatewayAddress.parse(settings.getProperty("gateway")),
            settings.getProperty("project"), Path.of(settings.getProperty("cache")));
        Files.createDirectories(l.cacheDir);
        AbstractGatewayConnection.setInvokerFactory(null);
        l.hook.staticSetup();
        EventQueue.invokeAndWait(() -> l.frame = new JFrame(l.projectName));
        AbstractLaunchStep step = new AbstractLaunchStep() {
            @Override
            public String getDescription() {
                return "Starting " + l.projectName;
            }

            @Override
            public void run() throws Exception {
                l.hook.setup(this, l);
            }
        };
        String[] shown = {null};
        step.addStepListener(s -> {
            String message = ((AbstractLaunchStep) s).getMessage();
            if (message != null && !message.equals(shown[0])) {
                System.out.println(shown[0] = message);
            }
        });
        step.run();
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    l.hook.startup();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof IllegalStateException s && s.getCause() instanceof Exception x ? x : e;
        }
        return l;
    }

    public JFrame getFrame() {
        return frame;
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
        return List.of(address);
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public String getScopeCode() {
        return "C";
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
        return frame;
    }

    /** Shows the app in the frame, at the app's size, centered. */
    @Override
    public void setContent(LaunchContext context, LaunchableApp app) {
        frame.getContentPane().removeAll();
        frame.getContentPane().add(app);
        frame.setSize(app.getInitialFrameSize());
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    @Override
    public void restart(List<GatewayAddress> addresses, String projectName, String scopeCode, byte[] userObject) {
        throw new UnsupportedOperationException("The example launcher starts one client; launch it again.");
    }

    /** Launches the client the settings file names; a GATEWAY_ADDRESS argument overrides the file's gateway. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ClientLauncher SETTINGS_FILE [GATEWAY_ADDRESS]");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(in);
        }
        if (args.length > 1) {
            settings.setProperty("gateway", args[1]);
        }
        try {
            ClientLauncher launcher = launch(settings);
            EventQueue.invokeLater(() -> launcher.getFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}

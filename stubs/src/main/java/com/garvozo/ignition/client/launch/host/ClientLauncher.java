// Stand-in for the host platform: a minimal client launcher. It makes the launch context (gateway
// address, project, cache folder) and a frame as launch parent, downloads the gateway's
// translations, and starts the client as the launcher does: ClientLaunchHook's staticSetup, setup
// as a launch step (its messages printed), then startup, which shows the client in the frame. Calls to the gateway go over HTTP.
// Run: ClientLauncher SETTINGS_FILE [GATEWAY_ADDRESS]  (see sample/client.properties).
package com.garvozo.ignition.client.launch.host;

import com.garvozo.factorypmi.application.runtime.ClientLaunchHook;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;

import java.awt.EventQueue;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

public final class ClientLauncher extends HostLaunchContext {
    private final ClientLaunchHook hook = new ClientLaunchHook();
    private JFrame frame;

    private ClientLauncher(GatewayAddress address, String projectName, Path cacheDir) {
        super(address, projectName, "C", cacheDir);
    }

    /** Launches the client of the settings: gateway (address), project and cache (folder). */
    public static ClientLauncher launch(Properties settings) throws Exception {
        ClientLauncher l = new ClientLauncher(GatewayAddress.parse(settings.getProperty("gateway")),
            settings.getProperty("project"), Path.of(settings.getProperty("cache")));
        Files.createDirectories(l.cacheDir);
        l.downloadTranslations();
        AbstractGatewayConnection.setInvokerFactory(null);
        l.hook.staticSetup();
        EventQueue.invokeAndWait(() -> l.frame = new JFrame(l.getProjectName()));
        AbstractLaunchStep step = new AbstractLaunchStep() {
            @Override
            public String getDescription() {
                return "Starting " + l.getProjectName();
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

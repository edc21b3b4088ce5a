// Stand-in for the host platform: a minimal client launcher. It makes the launch context (gateway
// address, project, cache folder) and a frame as launch parent, downloads the gateway's
// translations, and starts the client as the launcher does: ClientLaunchHook's staticSetup, setup
// as a launch step (its messages printed), then startup, which shows the client in the frame. Calls
// to the gateway go over HTTP. It keeps the last auth token the gateway issued (an identity provider
// login) in the cache folder, and a later launch logs in with it before startup; a refused token is
// forgotten. A restart shuts the client down and starts it again in the same frame, handing it the
// restart's user object. The frame is repainted when the client's translations change (a pushed
// update), so its components show the new texts. Launched full screen (BootstrapSwingFS), the
// frame has no decorations and is maximized on its screen, and the client is told so (isFullScreen,
// its launch flavor, and the system property ignition.fullscreen that its desktops read).
// Run: ClientLauncher SETTINGS_FILE [GATEWAY_ADDRESS]  (see sample/client.properties).
package com.garvozo.ignition.client.launch.host;

import com.garvozo.factorypmi.application.runtime.ClientLaunchHook;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.model.ClientLocalizationManager;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

public final class ClientLauncher extends HostLaunchContext {
    private final ClientLaunchHook hook = new ClientLaunchHook();
    private JFrame frame;
    private LaunchableApp app;
    private byte[] userObject;
    private final boolean fullScreen;

    private ClientLauncher(GatewayAddress address, String projectName, Path cacheDir, boolean fullScreen) {
        super(address, projectName, "C", cacheDir);
        this.fullScreen = fullScreen;
    }

    /** Launches the client of the settings: gateway (address), project and cache (folder). */
    public static ClientLauncher launch(Properties settings) throws Exception {
        return launch(settings, false);
    }

    /** Launches the client of the settings, windowed or full screen. */
    public static ClientLauncher launch(Properties settings, boolean fullScreen) throws Exception {
        if (fullScreen) {
            System.setProperty("ignition.fullscreen", "true");
        }
        ClientLauncher l = new ClientLauncher(GatewayAddress.parse(settings.getProperty("gateway")),
            settings.getProperty("project"), Path.of(settings.getProperty("cache")), fullScreen);
        l.start();
        return l;
    }

    private void start() throws Exception {
        Files.createDirectories(cacheDir);
        downloadTranslations();
        AbstractGatewayConnection.setInvokerFactory(null);
        hook.staticSetup();
        if (frame == null) {
            EventQueue.invokeAndWait(() -> {
                frame = new JFrame(getProjectName());
                frame.setUndecorated(fullScreen);
            });
        }
        AbstractLaunchStep step = new AbstractLaunchStep() {
            @Override
            public String getDescription() {
                return "Starting " + getProjectName();
            }

            @Override
            public void run() throws Exception {
                hook.setup(this, ClientLauncher.this);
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
        Path token = cacheDir.resolve("auth-token");
        AbstractGatewayConnection connection = (AbstractGatewayConnection) GatewayConnectionManager.getInstance();
        connection.addPropertyChangeListener("authToken", e -> {
            try {
                if (e.getNewValue() != null) {
                    Files.writeString(token, (String) e.getNewValue());
                }
            } catch (IOException x) {
                System.out.println("Unable to keep the auth token: " + x);
            }
        });
        if (Files.isRegularFile(token)) {
            try {
                connection.tokenLogin(getProjectName(), Files.readString(token).trim());
            } catch (GatewayException e) {
                System.out.println("The gateway refused the kept auth token: " + e.getErrorCode() + " " + e.getMessage());
                Files.delete(token);
            }
        }
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    hook.startup();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof IllegalStateException s && s.getCause() instanceof Exception x ? x : e;
        }
    }

    public JFrame getFrame() {
        return frame;
    }

    @Override
    public byte[] getUserObject() {
        return userObject;
    }

    /** Shuts the client down and starts it again in the same frame, on the first address, with the user object. */
    @Override
    public void restart(List<GatewayAddress> addresses, String projectName, String scopeCode, byte[] userObject) {
        ClientLauncher next = new ClientLauncher(addresses.isEmpty() ? getGatewayAddress() : addresses.get(0), projectName, cacheDir, fullScreen);
        next.frame = frame;
        next.userObject = userObject;
        LaunchableApp old = app;
        new Thread(() -> {
            try {
                if (old != null) {
                    EventQueue.invokeAndWait(old::shutdown);
                }
                next.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "ClientRestart").start();
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        return frame;
    }

    @Override
    public LaunchFlavor getLaunchFlavor() {
        return fullScreen ? LaunchFlavor.JWS_FULLSCREEN : LaunchFlavor.JWS_WINDOWED;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Shows the app in the frame, at the app's size, centered; full screen, maximized on the screen. */
    @Override
    public void setContent(LaunchContext context, LaunchableApp app) {
        this.app = app;
        frame.getContentPane().removeAll();
        frame.getContentPane().add(app);
        if (fullScreen) {
            frame.setBounds(frame.getGraphicsConfiguration().getBounds());
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {
            frame.setSize(app.getInitialFrameSize());
            frame.setLocationRelativeTo(null);
        }
        frame.setVisible(true);
        ClientLocalizationManager.get().addPropertyChangeListener("translations", e -> frame.repaint());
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
        run(settings, false);
    }

    /** Launches the client of the settings; closing its frame ends the process, as does a failed launch. */
    public static void run(Properties settings, boolean fullScreen) {
        try {
            ClientLauncher launcher = launch(settings, fullScreen);
            EventQueue.invokeLater(() -> launcher.getFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}

package com.garvozo.factorypmi.application.runtime;

import static com.garvozo.factorypmi.application.runtime.ClientHarness.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.runtime.login.LoginPanel;
import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.host.ClientLauncher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example client against the example gateway over time: it keeps its session while idle, connects
 * anew after a gateway restart (whose trial goes on), takes pushed project changes, translations,
 * script messages, pushes after a logout, a trial's end (also before a login) and a terminate, and
 * restarts for changed modules.
 */
class ClientSessionTest {
    @TempDir
    Path dir;
    private GatewayHost host;
    private int port;
    private ClientLauncher launcher;
    private String project = "sample";
    private final Locale before = Locale.getDefault();

    /** Serves the example gateway (port 0: a free one) on a copy of the sample projects; settings as name, value pairs. */
    private void gateway(int port, String... settings) throws Exception {
        Properties p = GatewayHarness.sampleCopy(dir);
        for (int i = 0; i + 1 < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        host = GatewayHost.fromSettings(p);
        this.port = host.serve(port);
    }

    /** Launches the example client and, if asked, logs in and waits for the tag value in its startup window. */
    private void client(boolean login) throws Exception {
        if (GatewayConnectionManager.isInitialized()) {
            GatewayConnectionManager.getInstance().disconnect();
        }
        Properties p = new Properties();
        p.setProperty("gateway", "http://localhost:" + port);
        p.setProperty("project", project);
        p.setProperty("cache", dir.resolve("client").toString());
        launcher = ClientLauncher.launch(p);
        if (login) {
            logIn();
            levelText("42");
        }
    }

    private void logIn() throws Exception {
        ClientHarness.logIn(launcher, "admin", "password");
    }

    private void levelText(String expected) throws Exception {
        ClientHarness.await(() -> {
            PMILabel text = find(launcher.getFrame(), PMILabel.class, "LevelText");
            return text != null && expected.equals(text.getText());
        });
    }

    private ClientPanel panel() {
        return find(launcher.getFrame(), ClientPanel.class, null);
    }

    @AfterEach
    void stop() throws Exception {
        if (launcher != null) {
            ClientHarness.stop(launcher);
        }
        if (host != null) {
            host.close();
        }
        Locale.setDefault(before);
    }

    @Test
    void anIdleClientKeepsItsSessionAndLogsIn() throws Exception {
        gateway(0);
        client(false);
        ClientReqSession session = host.getGateway().getGatewaySessionManager().findSessions(4).get(0);
        // a session that times out after 7 s without a request: the client at its login screen sends none
        session.setMaxInactiveInterval(7);
        Thread.sleep(10000);
        assertTrue(session.isValid());
        logIn();
        levelText("42");
    }

    @Test
    void aClientConnectsAnewAfterTheGatewayRestartsAndShowsItsTags() throws Exception {
        gateway(0);
        client(true);
        // the window's queries run again when the connection comes up (FPMIApp unpauses them): only once logged in again
        List<Boolean> loggedInWhenUp = new CopyOnWriteArrayList<>();
        GatewayConnectionManager.getInstance().addPropertyChangeListener("connectionUp", e -> {
            if (Boolean.TRUE.equals(e.getNewValue())) {
                loggedInWhenUp.add(host.getGateway().getGatewaySessionManager().findSessions(4).stream()
                    .allMatch(s -> ((GWSession) s).getAttribute("authUser") != null));
            }
        });
        host.close();
        ClientHarness.await(() -> !GatewayConnectionManager.getInstance().isConnectionUp());
        gateway(port, "tag.Tank/Level", "7");
        levelText("7");
        // tags may be read again before the new session has logged in and marks the connection up
        ClientHarness.await(() -> !loggedInWhenUp.isEmpty());
        // each time it came up (a reconnect may bring it up more than once), it was logged in
        assertFalse(loggedInWhenUp.isEmpty() || loggedInWhenUp.contains(false), loggedInWhenUp.toString());
        assertTrue(GatewayConnectionManager.getInstance().isSessionValid());
        // the new session is told of the client's tag subscription (the gateway's client status counts it)
        ClientHarness.await(() -> host.getGateway().getGatewaySessionManager().findSessions(4).stream()
            .map(ClientSessionSubscriptionManager::getSubscribedPathCountForSession).toList().equals(List.of(1)));
    }

    @Test
    void aGatewayRestartLeavesTheTrialsEndWhereItWasForItsClients() throws Exception {
        gateway(0);
        client(true);
        LicenseState before = panel().clientContext.getLicenseState("com.garvozo.vision");
        host.close();
        gateway(port);
        // reconnected, the client takes the restarted gateway's licence state
        ClientHarness.await(() -> panel().clientContext.getLicenseState("com.garvozo.vision") != before);
        assertEquals(before.getTrialExpirationDate(), panel().clientContext.getLicenseState("com.garvozo.vision").getTrialExpirationDate());
    }

    @Test
    void aClientTerminatedFromTheGatewayShowsItsTerminatedPanelWithoutTheReconnectPane() throws Exception {
        gateway(0);
        client(true);
        String id = host.getGateway().getGatewaySessionManager().findSessions(4).get(0).getPublicId();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/data/vision/api/v1/client/" + id))
            .header("Authorization", GatewayHarness.basic("admin", "password")).DELETE().build(), HttpResponse.BodyHandlers.discarding());
        ClientHarness.await(() -> find(launcher.getFrame(), TerminatedPanel.class, null) != null);
        assertEquals("admin", find(launcher.getFrame(), TerminatedPanel.class, null).user);
        // the shutdown calls of the ended session are answered: what they made of the connection has been handled
        EventQueue.invokeAndWait(() -> { });
        assertFalse(panel().layeredGlassPane.containsGlasspaneComponent(panel().reconnectPaneOverlay));
    }

    @Test
    void aProjectChangedOnTheGatewayWhileTheClientWaitsAtItsLoginShowsTheUpdateBarAndTheUpdateAppliesIt()
            throws Exception {
        gateway(0);
        client(false);
        Path windows = dir.resolve("projects/sample/com.garvozo.vision/windows");
        FileUtils.copyDirectory(windows.resolve("Main").toFile(), windows.resolve("Second").toFile());
        Thread.sleep(2500); // the gateway's poll (every second) has seen the change, before any monitor
        logIn();
        levelText("42");
        ClientHarness.await(() -> panel().updateBar.getParent() == panel().getNorthPane());
        List<Boolean> addedOnEventThread = new CopyOnWriteArrayList<>();
        panel().getApp().addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                addedOnEventThread.add(EventQueue.isDispatchThread());
            }
        });
        EventQueue.invokeAndWait(panel()::doUpdateProject);
        ClientHarness.await(() -> panel().clientContext.getProject().getResourcesOfType(WindowInfo.RESOURCE_TYPE).stream()
            .anyMatch(r -> r.getResourcePath().getName().equals("Second")));
        // the update closes the open windows and opens them again when it is done: once, on the event thread
        ClientHarness.await(() -> panel().updatePane == null && !panel().getApp().getOpenedWindows().isEmpty());
        levelText("42");
        assertEquals(List.of(true), addedOnEventThread);
    }

    @Test
    void aTranslationStoredOnTheGatewayShowsInTheRunningClient() throws Exception {
        gateway(0);
        client(true);
        EventQueue.invokeAndWait(() -> panel().clientContext.getLocalizationManager().setCurrentLocale(Locale.GERMAN));
        PMILabel title = find(launcher.getFrame(), PMILabel.class, "Title");
        assertEquals("Füllstand", title.getText());
        new Robot().waitForIdle();
        int[] before = onScreen(title);
        new ClientSystemUtilities(panel().getApp()).modifyTranslation("Tank level", "Pegel");
        ClientHarness.await(() -> "Pegel".equals(title.getText()) && !Arrays.equals(before, onScreen(title)));
    }

    /** The pixels of the component as the screen shows them. */
    private static int[] onScreen(Component c) {
        try {
            Robot robot = new Robot();
            return robot.createScreenCapture(new Rectangle(c.getLocationOnScreen(), c.getSize())).getRGB(0, 0, c.getWidth(), c.getHeight(), null, 0, c.getWidth());
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aClientScriptsSendMessageRunsTheMessageHandlerOfTheProjectsClients() throws Exception {
        Path handler = Path.of(GatewayHarness.sampleCopy(dir).getProperty("projects"), "sample/com.garvozo.vision/client-message-handler-script/greet");
        Files.createDirectories(handler);
        Files.writeString(handler.resolve("resource.json"), "{\"scope\": \"A\", \"version\": 1}");
        Files.writeString(handler.resolve("code.py"), "def handleMessage(payload):\n\tsystem.tag.writeBlocking(['[default]Tank/Level'], [payload['level']])\n");
        gateway(0);
        client(true);
        ScriptManager scripts = panel().getApp().getScriptManager();
        scripts.runCode("system.util.sendMessage('sample', 'greet', {'level': 7})", scripts.createLocalsMap(), "button");
        levelText("7");
    }

    @Test
    void afterALogoutTheWebsocketFollowsTheNewSessionAndPushesStillArrive() throws Exception {
        gateway(0);
        client(true);
        EventQueue.invokeAndWait(panel()::logout);
        logIn();
        levelText("42");
        // the session the logout opened holds the websocket (its keep-alive and pushes): no session without one
        for (ClientReqSession s : host.getGateway().getGatewaySessionManager().findSessions(4)) {
            assertTrue(((GWSession) s).getSocket().isPresent(), "a client session without its websocket");
        }
        Path windows = dir.resolve("projects/sample/com.garvozo.vision/windows");
        FileUtils.copyDirectory(windows.resolve("Main").toFile(), windows.resolve("Second").toFile());
        ClientHarness.await(() -> panel().updateBar.getParent() == panel().getNorthPane());
    }

    @Test
    void aGatewayWithAnotherModuleVersionShowsTheRestartPanelWhoseButtonRestartsTheClient() throws Exception {
        gateway(0);
        client(true);
        ClientPanel before = panel();
        host.close();
        gateway(port, "version", "11.0.1", "tag.Tank/Level", "9");
        ClientHarness.await(() -> find(launcher.getFrame(), RestartPanel.class, null) != null);
        RestartPanel restart = find(launcher.getFrame(), RestartPanel.class, null);
        EventQueue.invokeAndWait(() -> find(restart, AbstractButton.class, null).doClick());
        // the restarted client logs in again by itself and shows the new gateway's tag
        levelText("9");
        assertTrue(panel() != before);
    }

    @Test
    void anIdpClientRestartedForAnotherModuleVersionKeepsItsWindowWhereItWas() throws Exception {
        gateway(0);
        // signed in at the gateway's login page: the launcher logs in with the kept token, without a challenge
        ClientGatewayConnection idp = ClientHarness.connect(dir, "idp", port);
        idp.addPropertyChangeListener("authToken", e -> writeToken((String) e.getNewValue()));
        URI page = idp.idpLoginStart("idp");
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(page).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=password")).build(), HttpResponse.BodyHandlers.discarding());
        idp.idpLoginFinish("idp");
        project = "idp";
        client(false);
        levelText("42");
        EventQueue.invokeAndWait(() -> panel().getApp().getOpenedWindows().get(0).setLocation(40, 30));
        ClientPanel before = panel();
        host.close();
        gateway(port, "version", "11.0.1");
        ClientHarness.await(() -> find(launcher.getFrame(), RestartPanel.class, null) != null);
        EventQueue.invokeAndWait(() -> find(find(launcher.getFrame(), RestartPanel.class, null), AbstractButton.class, null).doClick());
        ClientHarness.await(() -> panel() != before && panel() != null && panel().getApp() != null
            && panel().getApp().getOpenedWindows().size() == 1);
        assertEquals(new Point(40, 30), panel().getApp().getOpenedWindows().get(0).getLocation());
    }

    private void writeToken(String token) {
        try {
            Files.createDirectories(dir.resolve("client"));
            Files.writeString(dir.resolve("client/auth-token"), token);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void aGatewayWhoseTrialEndedRefusesTheLoginWithTheTrialExpiredMessage() throws Exception {
        gateway(0);
        host.getGateway().getModuleManager().getModule("com.garvozo.vision").getInfo().setLicenseState(new LicenseState(true));
        client(false);
        logIn();
        LoginPanel login = find(launcher.getFrame(), LoginPanel.class, null);
        // code 9999 reaches the panel, which shows its trial-expired text alone (another code opens an error dialog)
        ClientHarness.await(() -> login.getFailLabel().isVisible()
            && BundleUtil.i18n("fpmi.LoginPanel.TrialExpired").equals(login.getFailLabel().getText()));
    }

    @Test
    void aTrialThatEndsOnTheGatewayStopsTheRunningClientAtItsExpirationPanel() throws Exception {
        gateway(0);
        client(true);
        ClientHarness.await(() -> panel().trialBar.isShowing());
        host.getGateway().getModuleManager().getModule("com.garvozo.vision").getInfo().setLicenseState(new LicenseState(true));
        // the gateway pushes the ended trial to the client over its websocket
        ClientHarness.await(() -> find(launcher.getFrame(), ExpirationPanel.class, null) != null);
        assertFalse(panel().isAppRunning());
        assertFalse(panel().trialBar.isShowing());
    }
}

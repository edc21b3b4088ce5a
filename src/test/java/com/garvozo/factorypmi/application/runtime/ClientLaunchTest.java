package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.LanguageSelector;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.runtime.login.LoginPanel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.host.ClientLauncher;
import com.garvozo.ignition.gateway.host.GatewayHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example client launcher starts the sample client against the example gateway, both as their settings files say. */
class ClientLaunchTest {
    @TempDir
    Path dir;

    private static Properties settings(String file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(file))) {
            p.load(in);
        }
        return p;
    }

    /** The first component of the type (and name, if given) in the tree, or null. */
    private static <T extends Component> T find(Container c, Class<T> type, String name) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (name == null || name.equals(child.getName()))) {
                return type.cast(child);
            }
            T found = child instanceof Container cc ? find(cc, type, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void theSampleClientLogsInAndShowsItsStartupWindowBoundToTheGatewayTag() throws Exception {
        Properties gateway = settings("sample/gateway.properties");
        gateway.setProperty("data", dir.resolve("gateway").toString());
        GatewayHost host = GatewayHost.fromSettings(gateway);
        ClientLauncher launcher = null;
        try {
            int port = host.serve(0);
            if (GatewayConnectionManager.isInitialized()) {
                GatewayConnectionManager.getInstance().disconnect();
            }
            Properties client = settings("sample/client.properties");
            client.setProperty("gateway", "http://localhost:" + port);
            client.setProperty("cache", dir.resolve("client").toString());
            launcher = ClientLauncher.launch(client);
            Container frame = launcher.getFrame();

            LoginPanel login = find(frame, LoginPanel.class, null);
            EventQueue.invokeAndWait(() -> {
                login.getUsername().setText(gateway.getProperty("user"));
                login.getPassword().setText(gateway.getProperty("password"));
                login.getLoginButton().doClick();
            });
            ClientHarness.await(() -> find(frame, PMINumericTextField.class, "Level") != null);
            PMINumericTextField level = find(frame, PMINumericTextField.class, "Level");
            PMILabel text = find(frame, PMILabel.class, "LevelText");
            int initial = (Integer) host.getTags().read("Tank/Level").getValue();
            ClientHarness.await(() -> level.getIntValue() == initial && String.valueOf(initial).equals(text.getText()));
            ClientHarness.await(() -> find(frame, PMILabel.class, "Database").getText().startsWith("SQLite "));
            ClientHarness.await(() -> find(frame, ClientPanel.class, null).trialBar.isShowing());

            EventQueue.invokeAndWait(() -> level.setIntValue(initial + 15));
            ClientHarness.await(() -> Integer.valueOf(initial + 15).equals(host.getTags().read("Tank/Level").getValue()));
            ClientHarness.await(() -> String.valueOf(initial + 15).equals(text.getText()));
        } finally {
            if (launcher != null) {
                ClientPanel panel = find(launcher.getFrame(), ClientPanel.class, null);
                EventQueue.invokeAndWait(panel::shutdown);
                EventQueue.invokeAndWait(launcher.getFrame()::dispose);
                GatewayConnectionManager.getInstance().disconnect();
            }
            host.close();
        }
    }

    @Test
    void theSampleStartupWindowListsItsNamedQueryRowsAndTheSamplesLanguages() throws Exception {
        Properties gateway = settings("sample/gateway.properties");
        gateway.setProperty("data", dir.resolve("gateway").toString());
        GatewayHost host = GatewayHost.fromSettings(gateway);
        ClientLauncher launcher = null;
        Locale before = Locale.getDefault();
        try {
            int port = host.serve(0);
            if (GatewayConnectionManager.isInitialized()) {
                GatewayConnectionManager.getInstance().disconnect();
            }
            Properties client = settings("sample/client.properties");
            client.setProperty("gateway", "http://localhost:" + port);
            client.setProperty("cache", dir.resolve("client").toString());
            launcher = ClientLauncher.launch(client);
            Container frame = launcher.getFrame();
            LoginPanel login = find(frame, LoginPanel.class, null);
            EventQueue.invokeAndWait(() -> {
                login.getUsername().setText(gateway.getProperty("user"));
                login.getPassword().setText(gateway.getProperty("password"));
                login.getLoginButton().doClick();
            });
            ClientHarness.await(() -> find(frame, PMITable.class, "Marks") != null);
            PMITable marks = find(frame, PMITable.class, "Marks");
            ClientHarness.await(() -> reached(marks) == 4);
            PMINumericTextField level = find(frame, PMINumericTextField.class, "Level");
            EventQueue.invokeAndWait(() -> level.setIntValue(75));
            ClientHarness.await(() -> reached(marks) == 7);

            LanguageSelector languages = find(frame, LanguageSelector.class, null);
            List<Object> names = new ArrayList<>();
            ClientHarness.await(() -> languages.getItemCount() == 3);
            for (int i = 0; i < languages.getItemCount(); i++) {
                names.add(languages.getItemAt(i));
            }
            assertEquals(List.of("Deutsch", "English", "français"), names);
            EventQueue.invokeAndWait(() -> languages.setSelectedIndex(0));
            assertEquals("Füllstand", find(frame, PMILabel.class, "Title").getText());
        } finally {
            Locale.setDefault(before);
            if (launcher != null) {
                ClientPanel panel = find(launcher.getFrame(), ClientPanel.class, null);
                EventQueue.invokeAndWait(panel::shutdown);
                EventQueue.invokeAndWait(launcher.getFrame()::dispose);
                GatewayConnectionManager.getInstance().disconnect();
            }
            host.close();
        }
    }

    /** The rows of the level marks that the level reached. */
    private static int reached(PMITable marks) {
        int n = 0;
        for (int r = 0; marks.getData() != null && r < marks.getData().getRowCount(); r++) {
            n += "reached".equals(marks.getData().getValueAt(r, 1)) ? 1 : 0;
        }
        return n;
    }
}

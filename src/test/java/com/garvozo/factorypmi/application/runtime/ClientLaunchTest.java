/*
 * Before each test, the sample gateway and client settings files are read and repointed at the
 * temporary folder. The gateway is served on a port that the host reports back, and that port goes
 * into the client's gateway URL. The client is then launched and logged in through its login
 * panel. The tests find components in the launcher's frame by type and name, and poll with
 * ClientHarness.await until the window's bindings, named query table and language list settle.
 * After each test the default locale is restored, the client is stopped and the host is closed, in
 * that order.
 */
package com.garvozo.factorypmi.application.runtime;

import static com.garvozo.factorypmi.application.runtime.ClientHarness.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.LanguageSelector;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.host.ClientLauncher;
import com.garvozo.ignition.gateway.host.GatewayHost;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example client launcher starts the sample client against the example gateway, both as their settings files say. */
class ClientLaunchTest {
    @TempDir
    Path dir;
    private GatewayHost host;
    private ClientLauncher launcher;
    /** The default locale before the launch; choosing a language in the client changes it. */
    private final Locale before = Locale.getDefault();

    /**
     * The path is relative to the working directory, so the tests need to run from the folder that
     * holds sample/.
     */
    private static Properties settings(String file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(file))) {
            p.load(in);
        }
        return p;
    }

    /** Serves the example gateway, launches the sample client against it and logs in as the gateway settings' user. */
    @BeforeEach
    void launch() throws Exception {
        Properties gateway = settings("sample/gateway.properties");
        gateway.setProperty("data", dir.resolve("gateway").toString());
        host = GatewayHost.fromSettings(gateway);
        // Serving on port 0 means the host picks the port; the port it returns is the one the
        // client is pointed at.
        int port = host.serve(0);
        // The connection manager is shared across the JVM, so a connection left by an earlier
        // client is dropped before this launch.
        if (GatewayConnectionManager.isInitialized()) {
            GatewayConnectionManager.getInstance().disconnect();
        }
        Properties client = settings("sample/client.properties");
        client.setProperty("gateway", "http://localhost:" + port);
        client.setProperty("cache", dir.resolve("client").toString());
        launcher = ClientLauncher.launch(client);
        ClientHarness.logIn(launcher, gateway.getProperty("user"), gateway.getProperty("password"));
    }

    @AfterEach
    void close() throws Exception {
        // The locale is reset first, so it is restored even if stopping the client throws.
        Locale.setDefault(before);
        try {
            if (launcher != null) {
                ClientHarness.stop(launcher);
            }
        } finally {
            if (host != null) {
                host.close();
            }
        }
    }

    @Test
    void theSampleClientLogsInAndShowsItsStartupWindowBoundToTheGatewayTag() throws Exception {
        Container frame = launcher.getFrame();
        ClientHarness.await(() -> find(frame, PMINumericTextField.class, "Level") != null);
        PMINumericTextField level = find(frame, PMINumericTextField.class, "Level");
        PMILabel text = find(frame, PMILabel.class, "LevelText");
        // The expected value is read from the gateway's own tags rather than fixed, so the check
        // holds for whatever the sample starts with.
        int initial = (Integer) host.getTags().read("Tank/Level").getValue();
        ClientHarness.await(() -> level.getIntValue() == initial && String.valueOf(initial).equals(text.getText()));
        ClientHarness.await(() -> find(frame, PMILabel.class, "Database").getText().startsWith("SQLite "));
        ClientHarness.await(() -> find(frame, ClientPanel.class, null).trialBar.isShowing());

        // This edits the field as a user would; if the tag started at 50, the gateway must come to
        // hold 65, and the label must then show "65".
        EventQueue.invokeAndWait(() -> level.setIntValue(initial + 15));
        ClientHarness.await(() -> Integer.valueOf(initial + 15).equals(host.getTags().read("Tank/Level").getValue()));
        ClientHarness.await(() -> String.valueOf(initial + 15).equals(text.getText()));
    }

    @Test
    void theSampleStartupWindowListsItsNamedQueryRowsAndTheSamplesLanguages() throws Exception {
        Container frame = launcher.getFrame();
        ClientHarness.await(() -> find(frame, PMITable.class, "Marks") != null);
        PMITable marks = find(frame, PMITable.class, "Marks");
        // Four marks are reached at the sample's starting level, and raising the level to 75
        // brings the count to seven.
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
        // Index 0 is Deutsch, and selecting it retranslates the title label at once.
        EventQueue.invokeAndWait(() -> languages.setSelectedIndex(0));
        assertEquals("Füllstand", find(frame, PMILabel.class, "Title").getText());
    }

    /** The rows of the level marks that the level reached. */
    private static int reached(PMITable marks) {
        int n = 0;
        // Data is checked on every pass, so a table that has not loaded yet counts 0 rather than
        // throwing.
        for (int r = 0; marks.getData() != null && r < marks.getData().getRowCount(); r++) {
            // Column 1 holds each mark's state, and only the exact text "reached" counts.
            n += "reached".equals(marks.getData().getValueAt(r, 1)) ? 1 : 0;
        }
        return n;
    }
}

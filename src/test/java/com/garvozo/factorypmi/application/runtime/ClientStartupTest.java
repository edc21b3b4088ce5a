package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartupTest {
    @TempDir
    Path dir;

    @Test
    void logsInRegistersAndStartsTheProjectsApp() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            assertEquals("Plant", client.app().getName());
            assertEquals("admin", client.connection.getUsername());
            assertEquals(1, client.calls("ModuleRPC.invokeSafe").size());
            assertTrue(client.calls.contains("Projects.addMonitor"));
            assertTrue(client.panel.isAppRunning());
        }
    }

    @Test
    void aTrialThatHasEndedStopsTheClientAtItsExpirationPanel() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            ClientHarness.await(() -> client.panel.trialBar.isShowing());
            ModuleInfo vision = new ModuleInfo("com.garvozo.vision", "Vision", "Vision module", "1.0.0");
            vision.setLicenseState(new LicenseState(true));
            client.handlers.put("Modules.getModules", a -> new ArrayList<>(List.of(vision)));
            // as the connection does after it connected anew
            client.connection.updateGatewayMetaInfo();
            ClientHarness.await(() -> ClientHarness.find(client.panel, ExpirationPanel.class, null) != null);
            assertFalse(client.panel.isAppRunning());
            assertFalse(client.panel.trialBar.isShowing());
        }
    }
}

/*
 * Starts a client through ClientHarness on an empty project named Plant and checks what startup
 * left behind: the app's name, the logged-in user, the RPC and monitor calls it made, and a
 * running app. Try-with-resources closes the harness after the checks.
 */
package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.project.RuntimeProject;

import java.nio.file.Path;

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
}

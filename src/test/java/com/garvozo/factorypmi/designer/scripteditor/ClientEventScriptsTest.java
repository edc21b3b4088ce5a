package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.scripteditor.ScriptEditor;

import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The client event scripts edited in the designer: OK keeps them in the project, and the client runs them. */
class ClientEventScriptsTest {
    @TempDir
    Path dir;

    @Test
    void aStartupScriptKeptWithOkRunsInTheClientAndCancelDropsEdits() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        ProjectResource saved;
        try {
            ClientScriptEditor editor = designer.hook.getClientEventScriptEditor();
            ScriptEditor startup = onEdt(() -> {
                editor.open();
                ScriptEditor panel = (ScriptEditor) editor.getPanels().get(0);
                panel.setText("system.tag.write('[default]Tank/Level', 7)");
                find(editor.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return panel;
            });
            assertFalse(editor.isVisible());
            saved = designer.project.getSingletonResource(ClientScriptConfig.RESOURCE_TYPE).orElseThrow();

            String reopened = onEdt(() -> {
                editor.open();
                String shown = startup.getText();
                startup.setText("system.tag.write('[default]Tank/Level', 8)");
                find(editor.getContentPane(), JButton.class, b -> "Cancel".equals(b.getText())).doClick();
                return shown;
            });
            assertEquals("system.tag.write('[default]Tank/Level', 7)", reopened);
            assertSame(saved, designer.project.getSingletonResource(ClientScriptConfig.RESOURCE_TYPE).orElseThrow());
        } finally {
            designer.stop();
        }

        RuntimeProject project = new RuntimeProject("test");
        project.putResource(saved);
        try (ClientHarness client = ClientHarness.prepare(dir, project).tag("[default]Tank/Level", 0).startClient()) {
            ClientHarness.await(() -> Integer.valueOf(7).equals(client.tag("[default]Tank/Level").getValue()));
        }
    }
}

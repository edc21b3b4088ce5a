/*
 * Drives the designer's client event script editor on the Swing event thread and commits edits
 * with OK or drops them with Cancel. Each test then takes the client script resource saved in the
 * designer's project and stops that designer. It starts a client over a new runtime project that
 * holds only that resource and waits until a tag carries the value the saved script writes. Each
 * test starts and stops its own designer, and the temporary directory goes to the client harness.
 */
package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.scripteditor.ScriptEditor;
import com.garvozo.ignition.designer.scripteditor.TagChangeEditor;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The client event scripts edited in the designer: OK keeps them in the project, and the client runs them. */
class ClientEventScriptsTest {
    /**
     * JUnit fills this with a new temporary directory for each test, and ClientHarness.prepare
     * runs the client in it.
     */
    @TempDir
    Path dir;

    @Test
    void aStartupScriptKeptWithOkRunsInTheClientAndCancelDropsEdits() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        // Declared outside the try so the resource outlives designer.stop and can be put into the
        // client's project afterwards.
        ProjectResource saved;
        try {
            ClientScriptEditor editor = designer.hook.getClientEventScriptEditor();
            // The startup panel is returned from the event-thread block so the second block can
            // read the same panel after the editor is reopened.
            ScriptEditor startup = onEdt(() -> {
                editor.open();
                // The first panel is taken to be the startup script editor; the cast fails if the
                // panel order changes.
                ScriptEditor panel = (ScriptEditor) editor.getPanels().get(0);
                panel.setText("system.tag.write('[default]Tank/Level', 7)");
                find(editor.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return panel;
            });
            assertFalse(editor.isVisible());
            // Captured right after OK so the Cancel below can be checked against this exact object
            // with assertSame.
            saved = designer.project.getSingletonResource(ClientScriptConfig.RESOURCE_TYPE).orElseThrow();

            String reopened = onEdt(() -> {
                editor.open();
                // The text is read before the edit to 8, so it must still be the 7 kept by the
                // earlier OK.
                String shown = startup.getText();
                startup.setText("system.tag.write('[default]Tank/Level', 8)");
                // Cancel must leave the project untouched: the assertSame below fails if any new
                // resource object was written.
                find(editor.getContentPane(), JButton.class, b -> "Cancel".equals(b.getText())).doClick();
                return shown;
            });
            assertEquals("system.tag.write('[default]Tank/Level', 7)", reopened);
            assertSame(saved, designer.project.getSingletonResource(ClientScriptConfig.RESOURCE_TYPE).orElseThrow());
        } finally {
            designer.stop();
        }

        // The client project named "test" holds nothing but the saved script resource, so only
        // that resource can write the tag.
        RuntimeProject project = new RuntimeProject("test");
        project.putResource(saved);
        // The tag starts at 0, so reaching 7 can only come from the startup script running in the
        // client.
        try (ClientHarness client = ClientHarness.prepare(dir, project).tag("[default]Tank/Level", 0).startClient()) {
            ClientHarness.await(() -> Integer.valueOf(7).equals(client.tag("[default]Tank/Level").getValue()));
        }
    }

    // A name that is not refused asks for tag paths that no answer comes for: the timeout ends the test.
    @Test
    @Timeout(60)
    void aTagChangeScriptGetsTheTagPathsItWatchesKeepsItsNameAndRunsInTheClient() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        ProjectResource saved;
        try {
            ClientScriptEditor editor = designer.hook.getClientEventScriptEditor();
            // New with the taken name "Copy level", and Edit renaming a second script to it, are
            // refused (no tag path asked), so Copy level keeps its tag path
            DesignerHarness.answerNextDialogs("Copy level", "[default]Tank/Level", "Copy level",
                "Spare", "[default]Tank/Spare", "Copy level");
            onEdt(() -> {
                editor.open();
                TagChangeEditor panel = (TagChangeEditor) editor.getPanels().stream()
                    .filter(p -> p instanceof TagChangeEditor).findFirst().orElseThrow();
                // The first New takes "Copy level" and "[default]Tank/Level", and the script text
                // is then typed into the area named "script".
                find(panel, JButton.class, b -> "New".equals(b.getText())).doClick();
                find(panel, JTextArea.class, a -> "script".equals(a.getName()))
                    .setText("system.tag.write('[default]Tank/Copy', newValue.value)");
                // The second New gets the taken name "Copy level"; it is refused, so it uses up
                // one answer and asks no tag path.
                find(panel, JButton.class, b -> "New".equals(b.getText())).doClick();
                // The third New creates "Spare" watching "[default]Tank/Spare", using up two
                // answers.
                find(panel, JButton.class, b -> "New".equals(b.getText())).doClick();
                // Edit gets the last answer "Copy level", which is refused, so no dialog answer is
                // left over.
                find(panel, JButton.class, b -> "Edit".equals(b.getText())).doClick();
                find(editor.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return null;
            });
            saved = designer.project.getSingletonResource(ClientScriptConfig.RESOURCE_TYPE).orElseThrow();
        } finally {
            designer.stop();
        }

        RuntimeProject project = new RuntimeProject("test");
        project.putResource(saved);
        // Level starts at 5 and Copy at 0; Copy reaching 5 shows the script kept its name and its
        // watched path and copies newValue.
        try (ClientHarness client = ClientHarness.prepare(dir, project).tag("[default]Tank/Level", 5)
                .tag("[default]Tank/Copy", 0).startClient()) {
            ClientHarness.await(() -> Integer.valueOf(5).equals(client.tag("[default]Tank/Copy").getValue()));
        }
    }
}

/*
 * Each test creates a client script resource in the shared designer's project and opens it in the
 * window workspace. It edits the resource through the editor's Swing components on the event
 * thread, then commits or closes it and parses the stored resource back to check the edits.
 * Startup, keystroke and menu bar scripts are covered. The menu bar test also loads the saved
 * resource into a new runtime project and starts a client with one tag. It clicks the new menu
 * item and waits for its script to write that tag. The designer is started once for the class, so
 * all tests share its project and workspace, and each test uses a different resource path.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.KeystrokeKey;
import com.garvozo.factorypmi.application.script.MenuNode;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.scripteditor.KeystrokeChooser;
import com.garvozo.factorypmi.designer.scripteditor.MenuEditor;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.EventQueue;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client event script editors: a script resource opens in its tab, and the edits made there
 * are committed back into the resource.
 */
class ClientScriptEditorsTest {
    static DesignerHarness designer;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    /**
     * Returns the resource currently stored at the path; throws if the project holds none there.
     */
    static ProjectResource resource(ResourcePath path) {
        return designer.project.getResource(path).orElseThrow();
    }

    @Test
    void startupScriptIsEditedAndCommitted() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        // The startup script lives at the root path of its resource type.
        ResourcePath path = ClientScriptConfig.STARTUP_RESOURCE_TYPE.rootPath();
        // Seeds a serialized startup script so openScript has a resource to load.
        designer.project.createResourceSafe(path, ScriptConfig.StartupScript.serialize("\t", true, ClientScriptConfig.STARTUP_DESCRIPTOR));

        onEdt(() -> {
            ws.openScript(path);
            // The script body is set in the editor's ExtensionFunctionPanel, leading tab included.
            find(ws.getEditor(path), ExtensionFunctionPanel.class).setUserScript("\tprint 'started'");
            // Commit writes the editor state back into the resource but leaves the tab open, as
            // the isEditorOpen check after it shows.
            ws.commitScript(path);
            return null;
        });
        // The stored resource is converted and parsed back so it can be compared with what was
        // typed.
        ScriptConfig.StartupScript saved = ScriptConfig.StartupScript.ofResource(DesignableProject.toResource(resource(path)));
        assertEquals("\tprint 'started'", saved.script());
        assertTrue(saved.enabled());
        assertTrue(ws.isEditorOpen(path));
        onEdt(() -> {
            // Closing with false must still remove the tab, as checked next.
            ws.closeScript(path, false);
            return null;
        });
        assertFalse(ws.isEditorOpen(path));
    }

    @Test
    void keystrokeScriptKeepsTheChosenKey() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        // A keystroke script is a named child of its type's root path; this one is "Help".
        ResourcePath path = ClientScriptConfig.KeystrokeScript.RESOURCE_TYPE.rootPath().getChild("Help");
        designer.project.createResourceSafe(path,
            ClientScriptConfig.KeystrokeScript.serialize(KeystrokeChooser.createDefaultKeystrokeKey(), "\t"));

        onEdt(() -> {
            ws.openScript(path);
            KeystrokeChooser chooser = find(ws.getEditor(path), KeystrokeChooser.class);
            find(chooser, JCheckBox.class).setSelected(true); // Ctrl
            @SuppressWarnings("unchecked") JComboBox<String> key = find(chooser, JComboBox.class);
            // With the check box ticked and key H chosen, the stored stroke reads "ctrl pressed
            // H".
            key.setSelectedItem("H");
            find(ws.getEditor(path), ExtensionFunctionPanel.class).setUserScript("\tsystem.nav.openWindow('Help')");
            // Closing with true is expected to save the edits; the startup test instead commits
            // first and closes with false.
            ws.closeScript(path, true);
            return null;
        });
        ClientScriptConfig.KeystrokeScript saved =
            ClientScriptConfig.KeystrokeScript.ofResource(DesignableProject.toResource(resource(path)));
        KeystrokeKey key = saved.keystrokeKey();
        assertEquals("ctrl pressed H", key.getStroke());
        assertEquals("\tsystem.nav.openWindow('Help')", saved.script());
    }

    /** The menu bar saved from its tab shows in a client of the project, and its item runs its script. */
    @Test
    void menubarEditsAreCommittedAndShowInTheClient(@TempDir Path dir) throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        ResourcePath path = ClientScriptConfig.MenubarScript.RESOURCE_TYPE.rootPath();
        designer.project.createResourceSafe(path,
            ClientScriptConfig.MenubarScript.serialize(ClientScriptConfig.createDefaultMenu()));

        onEdt(() -> {
            ws.openScript(path);
            MenuEditor editor = find(ws.getEditor(path), MenuEditor.class);
            MenuNode extra = new MenuNode("Reports");
            extra.setScript("system.tag.write('[default]Tank/Level', 9)");
            // Inserted at index 1, after the default menu at index 0.
            editor.getRoot().insertChild(1, extra);
            ws.commitScript(path);
            return null;
        });
        MenuNode root = ClientScriptConfig.MenubarScript.ofResource(DesignableProject.toResource(resource(path))).rootNode();
        // The default menu plus the new one make two top-level nodes.
        assertEquals(2, root.getChildren().size());
        MenuNode reports = root.getChildren().get(1);
        assertEquals("Reports", reports.getName());
        assertEquals("system.tag.write('[default]Tank/Level', 9)", reports.getScript());
        // the default Command menu kept its three items
        assertEquals(3, root.getChildren().get(0).getChildren().size());

        // A runtime project named "test" that holds only the menu bar resource is all the client
        // is given.
        RuntimeProject project = new RuntimeProject("test");
        project.putResource(resource(path));
        // The tag starts at 0 so the script's write of 9 can be seen; try-with-resources shuts the
        // client down.
        try (ClientHarness client = ClientHarness.prepare(dir, project).tag("[default]Tank/Level", 0).startClient()) {
            JMenuBar bar = client.panel.getMenu();
            // The bar's top-level components are scanned for a menu item labelled "Reports", so a
            // top-level node with a script is expected to appear directly on the bar.
            JMenuItem item = (JMenuItem) Arrays.stream(bar.getComponents())
                .filter(c -> c instanceof JMenuItem i && "Reports".equals(i.getText())).findFirst().orElseThrow();
            // The click runs on the event thread and is waited for; the tag is then polled because
            // the write lands later.
            EventQueue.invokeAndWait(item::doClick);
            ClientHarness.await(() -> Integer.valueOf(9).equals(client.tag("[default]Tank/Level").getValue()));
        }
    }
}

/*
 * Runs the designer's find/replace dialog against content built in each test: a table's extension
 * function, a sample window's bindings, client event scripts, and a closed template. Each test
 * creates a FindReplaceDialog on the designer context, sets the find text, calls find on the event
 * thread and checks the hits. Some tests also replace, or call locate on a hit and then check what
 * the designer opened and selected. The designer is shared by all tests and never reset, so
 * windows, templates and project resources added by one test stay for the next.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.designer.eventhandling.ComponentScriptEditor;
import com.garvozo.factorypmi.designer.eventhandling.ExtensionFunctionNode;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.scripteditor.ClientScriptEditor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.host.FindReplaceDialog;
import com.garvozo.ignition.designer.scripteditor.ScriptEditor;
import com.garvozo.ignition.designer.scripteditor.TimerScriptEditor;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.await;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The designer's find/replace dialog over the module's search providers: a window's extension
 * function hits are found and replaced, and a hit opens where it is edited (a client event script
 * hit on its own script).
 */
class FindReplaceDialogTest {
    /**
     * Started once before all tests and stopped after them; every test works in this one instance.
     */
    static DesignerHarness designer;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
        // the script editor a hit opens lists the gateway's roles and datasources
        designer.gateway.handlers.put("Users.getRoles", a -> new ArrayList<>(List.of("Operator")));
        designer.gateway.handlers.put("Database.getDatasources", a -> new LinkedHashMap<>());
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    @Test
    void anExtensionFunctionHitIsReplacedAndSelectsItsFunction() throws Exception {
        FPMIWindow window = designer.newWindow("Pumps");
        VisionContainer root = (VisionContainer) window.getRootContainer();
        PMITable table = new PMITable();
        onEdt(() -> {
            table.setName("Pumps");
            // Extension functions are keyed by method name, and this key must match the method the
            // locate check below looks for.
            Map<String, ExtensionFunction> functions = new HashMap<>();
            functions.put("getDisplayTextAt", new ExtensionFunction(true,
                "def getDisplayTextAt(self, row, col, isSelected, value, defaultText):\n\treturn 'Pump 1'"));
            table.setExtensionFunctions(functions);
            // Added through the workspace so the table belongs to the window the search walks.
            designer.hook.getWorkspace().add(root, table);
            return null;
        });

        FindReplaceDialog dialog = onEdt(() -> new FindReplaceDialog(designer.context));
        onEdt(() -> {
            // The lower-case "pump 1" must find the script's 'Pump 1', so exactly one hit means
            // the match ignores case.
            dialog.getFindField().setText("pump 1");
            dialog.find();
            return null;
        });
        assertEquals(1, dialog.getHits().size(), dialog.getHits().toString());

        onEdt(() -> {
            dialog.getReplaceField().setText("Pump 2");
            // Only the matched span is replaced: the rest of the script must stay as it was, as
            // the assertion below shows.
            dialog.replace(null);
            return null;
        });
        assertEquals("def getDisplayTextAt(self, row, col, isSelected, value, defaultText):\n\treturn 'Pump 2'",
            table.getExtensionFunctions().get("getDisplayTextAt").getScript());

        // The function's hit is picked by an owner name ending in ".getDisplayTextAt()".
        SearchObject function = dialog.getHits().stream().filter(h -> h.getOwnerName().endsWith(".getDisplayTextAt()"))
            .findFirst().orElseThrow();
        onEdt(() -> {
            function.locate();
            return null;
        });
        // Locate may open the editor later, so this polls until a showing ComponentScriptEditor
        // has the getDisplayTextAt node selected in its tree.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ComponentScriptEditor e && e.isShowing()
            && selected(e) instanceof ExtensionFunctionNode n && n.getDescriptor().getMethodName().equals("getDisplayTextAt")));
    }

    @Test
    void theSampleWindowsBindingsAreSearched() throws Exception {
        // the sample's startup window, a table among its components bound to a named query
        byte[] data = Files.readAllBytes(Path.of("sample/projects/sample/com.garvozo.vision/windows/Main/window.bin"));
        onEdt(() -> designer.project.createResource(ProjectResource.newBuilder().setProjectName(designer.project.getName())
            .setResourcePath(WindowInfo.RESOURCE_TYPE.subPath("Main")).setApplicationScope(4).setVersion(2)
            .putAttribute("xml-format-version", 1).putData("window.bin", data).build()));
        // The designer is shown before opening the window, and the next step waits until "Main" is
        // the selected container.
        designer.show();
        onEdt(() -> {
            designer.hook.getWorkspace().openWindow("Main");
            return null;
        });
        await(() -> designer.hook.getWorkspace().getSelectedContainer() instanceof FPMIWindow w && "Main".equals(w.getName()));

        FindReplaceDialog dialog = onEdt(() -> new FindReplaceDialog(designer.context));
        onEdt(() -> {
            dialog.getFindField().setText("Tank");
            dialog.find();
            return null;
        });
        // Owner names are sorted so the order in which hits are found does not matter; the
        // expected list includes the window's own title through "_parent".
        assertEquals(List.of("Main - Root Container.Level.intValue", "Main - Root Container.LevelText.text",
                "Main - Root Container.Title.text", "Main - _parent.title"),
            dialog.getHits().stream().map(SearchObject::getOwnerName).sorted().toList());
    }

    @Test
    void aClientEventScriptHitOpensTheEditorOnItsOwnScript() throws Exception {
        // Only the startup script and timer T2 contain "alpha"; the LinkedHashMap keeps T1 before
        // T2.
        ClientScriptConfig config = new ClientScriptConfig();
        config.setStartupScript("print 'alpha start'");
        Map<TimerKey, String> timers = new LinkedHashMap<>();
        timers.put(new TimerKey("T1", 1000, false, true), "print 'plain'");
        timers.put(new TimerKey("T2", 1000, false, true), "print 'alpha tick'");
        config.setTimerScripts(timers);
        byte[] data = designer.context.createSerializer().serializeBinary(config, true);
        onEdt(() -> designer.project.createOrModify(ClientScriptConfig.RESOURCE_TYPE.rootPath(),
            b -> b.setApplicationScope(4).putData(data)));

        ClientScriptEditor editor = designer.hook.getClientEventScriptEditor();
        FindReplaceDialog dialog = onEdt(() -> new FindReplaceDialog(designer.context));
        JTabbedPane tabs = onEdt(() -> {
            // the editor was last left on its last tab
            editor.open();
            // The editor is left on its last tab and closed, so the search runs with the editor
            // closed, and locate must move away from that tab.
            JTabbedPane t = find(editor.getContentPane(), JTabbedPane.class);
            t.setSelectedIndex(t.getTabCount() - 1);
            editor.close();
            dialog.getFindField().setText("alpha");
            dialog.find();
            return t;
        });
        // T1 has no "alpha", so only two hits come back, named by script kind and timer name.
        assertEquals(List.of("Startup Script", "Timer Scripts [T2]"), dialog.getHits().stream().map(SearchObject::getName).toList());

        onEdt(() -> {
            // Locating the timer hit must select the timer tab, select T2 in its list and show
            // T2's script, not T1's.
            dialog.getHits().get(1).locate();
            return null;
        });
        TimerScriptEditor timerPanel = assertInstanceOf(TimerScriptEditor.class, tabs.getSelectedComponent());
        assertEquals("T2", ((TimerKey) find(timerPanel, JList.class).getSelectedValue()).getName());
        assertEquals("print 'alpha tick'", find(timerPanel, JTextArea.class).getText());
        onEdt(() -> {
            // Locating the first hit must switch back to the startup script tab.
            dialog.getHits().get(0).locate();
            return null;
        });
        assertEquals("print 'alpha start'", ((ScriptEditor) tabs.getSelectedComponent()).getText());
    }

    @Test
    void aTemplateHitOpensTheTemplateWithItsComponentSelectedAndKeepsAReplacementMadeWhileItWasClosed() throws Exception {
        designer.show();
        DesignerHarness.answerNextDialog("Gauge");
        // Posted with invokeLater instead of onEdt so the test thread does not wait on it; the
        // name prompt is answered with "Gauge", and the next step polls for the new template.
        EventQueue.invokeLater(() -> designer.hook.addNewTemplate(null, 100, 100));
        await(() -> designer.hook.getWorkspace().getSelectedContainer() instanceof VisionTemplate t && "Gauge".equals(t.getName()));
        onEdt(() -> {
            WindowWorkspace workspace = designer.hook.getWorkspace();
            VisionTemplate template = (VisionTemplate) workspace.getSelectedContainer();
            PMILabel label = new PMILabel();
            label.setName("Reading");
            label.setText("pumpkin");
            workspace.add((VisionContainer) template, label);
            template.putClientProperty(WindowWorkspace.COMMIT_HINT, Boolean.TRUE);
            // The template is closed with the "pumpkin" label in it, so the search below must
            // reach a template that is not open.
            workspace.closeDesignable(template);
            return null;
        });

        FindReplaceDialog dialog = onEdt(() -> new FindReplaceDialog(designer.context));
        onEdt(() -> {
            // all templates searched, the closed one among them
            dialog.setVisible(true);
            // The button opens a window with search scope choices; every window is searched for
            // the "All templates" radio button, skipping windows where find returns null.
            find(dialog, JButton.class, b -> b.getText().startsWith("Open templates")).doClick();
            Arrays.stream(Window.getWindows()).map(w -> find(w, JRadioButton.class, r -> r.getText().equals("All templates")))
                .filter(r -> r != null).findFirst().orElseThrow().doClick();
            dialog.getFindField().setText("pumpkin");
            dialog.find();
            dialog.getReplaceField().setText("squash");
            // The replacement happens while the template is closed, and locate then has to reopen
            // it.
            dialog.replace(null);
            dialog.getHits().get(0).locate();
            return null;
        });
        // Passes only when "Gauge" is selected again with exactly one selected item, the label,
        // and its text is the replaced "squash".
        await(() -> designer.hook.getWorkspace().getSelectedContainer() instanceof VisionTemplate t && "Gauge".equals(t.getName())
            && designer.hook.getWorkspace().getSelectedItems().size() == 1
            && designer.hook.getWorkspace().getSelectedItems().get(0) instanceof PMILabel l && "squash".equals(l.getText()));
    }

    /**
     * Returns the last node of the tree's selection path, or null when nothing is selected, so the
     * instanceof check above fails instead of throwing.
     */
    private static Object selected(ComponentScriptEditor editor) {
        TreePath path = editor.getTree().getSelectionPath();
        return path == null ? null : path.getLastPathComponent();
    }
}

package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.designer.eventhandling.ComponentScriptEditor;
import com.garvozo.factorypmi.designer.eventhandling.ExtensionFunctionNode;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.host.FindReplaceDialog;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.await;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The designer's find/replace dialog over the module's search providers: a window's property and
 * extension function hits are found and replaced, and a hit opens where it is edited.
 */
class FindReplaceDialogTest {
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
    void propertyAndExtensionFunctionHitsAreReplacedAndAFunctionHitSelectsItsFunction() throws Exception {
        FPMIWindow window = designer.newWindow("Pumps");
        VisionContainer root = (VisionContainer) window.getRootContainer();
        PMILabel label = new PMILabel();
        PMITable table = new PMITable();
        onEdt(() -> {
            label.setName("Title");
            label.setText("Pump 1");
            table.setName("Pumps");
            Map<String, ExtensionFunction> functions = new HashMap<>();
            functions.put("getDisplayTextAt", new ExtensionFunction(true,
                "def getDisplayTextAt(self, row, col, isSelected, value, defaultText):\n\treturn 'Pump 1'"));
            table.setExtensionFunctions(functions);
            designer.hook.getWorkspace().add(root, label);
            designer.hook.getWorkspace().add(root, table);
            return null;
        });

        FindReplaceDialog dialog = onEdt(() -> new FindReplaceDialog(designer.context));
        onEdt(() -> {
            dialog.getFindField().setText("pump 1");
            dialog.find();
            return null;
        });
        assertEquals(2, dialog.getHits().size(), dialog.getHits().toString());

        onEdt(() -> {
            dialog.getReplaceField().setText("Pump 2");
            dialog.replace(null);
            return null;
        });
        assertEquals("Pump 2", label.getText());
        assertEquals("def getDisplayTextAt(self, row, col, isSelected, value, defaultText):\n\treturn 'Pump 2'",
            table.getExtensionFunctions().get("getDisplayTextAt").getScript());

        SearchObject function = dialog.getHits().stream().filter(h -> h.getOwnerName().endsWith(".getDisplayTextAt()"))
            .findFirst().orElseThrow();
        onEdt(() -> {
            function.locate();
            return null;
        });
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ComponentScriptEditor e && e.isShowing()
            && selected(e) instanceof ExtensionFunctionNode n && n.getDescriptor().getMethodName().equals("getDisplayTextAt")));
    }

    private static Object selected(ComponentScriptEditor editor) {
        TreePath path = editor.getTree().getSelectionPath();
        return path == null ? null : path.getLastPathComponent();
    }
}

/*
 * Drives the component scripting editor as a user would and checks that functions written there
 * take their arguments: an extension function the table calls while rendering, and custom methods
 * on a button. Before all tests, a DesignerHarness starts, answers the gateway's role and
 * datasource calls, and creates one window whose root container every test adds its component to.
 * edit adds a component, opens its editor through configureEventHandlers, waits for the editor
 * window and selects a tree node by name; editor looks for that showing window. The tests then
 * press the dialog's OK button and check the rendered text, the method's result, or the stored
 * script, while one test checks parameter parsing directly.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.vision.api.client.components.model.CustomFunction;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.python.core.Py;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.answerNextDialog;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.await;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Functions written in the component scripting editor take their arguments: an extension function
 * the component calls with its arguments, and a custom method typed into its script area.
 */
class ScriptFunctionsEditingTest {
    static DesignerHarness designer;
    static VisionContainer root;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
        // the editor lists the gateway's roles and datasources
        designer.gateway.handlers.put("Users.getRoles", a -> new ArrayList<>(List.of("Operator")));
        designer.gateway.handlers.put("Database.getDatasources", a -> new LinkedHashMap<>());
        FPMIWindow window = designer.newWindow("Functions");
        root = (VisionContainer) window.getRootContainer();
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    /** Opens the component's scripting editor and selects the tree node named so. */
    static ComponentScriptEditor edit(JComponent component, String node) throws Exception {
        onEdt(() -> {
            // Both steps run in one event-thread task, so the component is already in the
            // workspace when its handlers are configured.
            designer.hook.getWorkspace().add(root, component);
            designer.hook.getWorkspace().getHandler().configureEventHandlers(component);
            return null;
        });
        // The editor window shows up asynchronously, so the test polls until one is showing before
        // using it.
        await(() -> editor() != null);
        ComponentScriptEditor editor = editor();
        onEdt(() -> {
            JTree tree = editor.getTree();
            DefaultMutableTreeNode r = (DefaultMutableTreeNode) tree.getModel().getRoot();
            // Walks every node depth-first. A node matches by its display text or, for an
            // extension function node, by its descriptor's method name. If several nodes match,
            // the last one visited stays selected; if none match, nothing is selected.
            for (var e = r.depthFirstEnumeration(); e.hasMoreElements(); ) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                if (node.equals(n.toString()) || n instanceof ExtensionFunctionNode f && node.equals(f.getDescriptor().getMethodName())) {
                    tree.setSelectionPath(new TreePath(n.getPath()));
                }
            }
            return null;
        });
        return editor;
    }

    static ComponentScriptEditor editor() {
        // Only a showing ComponentScriptEditor counts, which skips editors that earlier tests
        // disposed; with several, the first in Window.getWindows order wins, and null means none.
        return (ComponentScriptEditor) Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof ComponentScriptEditor && w.isShowing()).findFirst().orElse(null);
    }

    @Test
    void anExtensionFunctionUsesTheArgumentsItIsCalledWith() throws Exception {
        PMITable table = new PMITable();
        table.setName("Pumps");
        // The data is column-major: column id holds 1 and 2, and column name holds "P-101" and
        // "P-102", so row 1, column 1 is "P-102".
        table.setData(new BasicDataset(Arrays.asList("id", "name"), Arrays.<Class<?>>asList(Integer.class, String.class),
            new Object[][]{{1, 2}, {"P-101", "P-102"}}));
        ComponentScriptEditor editor = edit(table, "getDisplayTextAt");
        onEdt(() -> {
            find(editor, JCheckBox.class).setSelected(true);
            // The body starts with a tab, as a line inside the function.
            find(editor, ExtensionFunctionPanel.class).setUserScript("\treturn '%s @%d' % (value, row) if col == 1 else defaultText");
            find(editor, JButton.class, b -> "EventHandlerDialog-OKButton".equals(b.getName())).doClick();
            return null;
        });
        String shown = onEdt(() -> {
            JTable grid = table.getTable();
            // Rendering cell (1,1) calls the script with value "P-102", row 1 and col 1. Since col
            // == 1, it returns '%s @%d' % ('P-102', 1) = "P-102 @1" rather than defaultText.
            return ((JLabel) grid.prepareRenderer(grid.getCellRenderer(1, 1), 1, 1)).getText();
        });
        assertEquals("P-102 @1", shown);
    }

    @Test
    void aCustomMethodTypedIntoItsScriptAreaTakesItsParameters() throws Exception {
        PMIButton button = new PMIButton();
        button.setName("Doubler");
        ComponentScriptEditor editor = edit(button, "Custom Methods");
        // a double click on the last node ("Add method...") adds a method
        onEdt(() -> {
            JTree tree = editor.getTree();
            // The last row's bounds give a point 5 pixels inside it; a MOUSE_PRESSED event with
            // click count 2 stands in for the double click.
            Rectangle add = tree.getRowBounds(tree.getRowCount() - 1);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                add.x + 5, add.y + 5, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        CustomFunctionEditor methods = find(editor, CustomFunctionEditor.class);
        PythonTextArea script = find(methods, PythonTextArea.class);
        // The new method's script is filled in asynchronously; waiting for the default header
        // means the area is ready before anything is typed into it.
        await(() -> script.getText().startsWith("def newMethod(self):"));

        onEdt(() -> {
            // skip(1) takes the second text field, found in allOf's depth-first order, as the
            // parameters field, so this depends on the method editor's layout.
            JTextField parameters = (JTextField) Arrays.stream(allOf(methods, JTextField.class)).skip(1).findFirst().orElseThrow();
            parameters.setText("amount");
            script.setCaretPosition(script.getDocument().getLength());
            // With the caret at the end, the body is appended after the existing header.
            script.replaceSelection("return amount * 2");
            find(editor, JButton.class, b -> "EventHandlerDialog-OKButton".equals(b.getName())).doClick();
            return null;
        });
        // After OK, the header has been rewritten to list the typed parameter amount after self.
        assertTrue(script.getText().startsWith("def newMethod(self, amount):"), script.getText());
        // Calls newMethod through the component wrapper with 21; the body returns 21 * 2 = 42,
        // which converts back to Java as Integer 42.
        Object result = new PyComponentWrapper(button).__findattr__("newMethod").__call__(Py.newInteger(21)).__tojava__(Object.class);
        assertEquals(42, result);
    }

    @Test
    void aParameterNameWithAnUnderscoreStaysOneParameter() {
        // The text is split at the comma and trimmed, and the default count=2 stays whole.
        assertEquals(List.of("unit_price", "count=2"),
            CustomFunction.parseParamsDirect("unit_price, count=2"));
    }

    @Test
    void aCustomMethodEditedSoThatItNoLongerCompilesKeepsItsStoredScript() throws Exception {
        PMIButton button = new PMIButton();
        button.setName("Halver");
        String stored = "def half(self, amount):\n\treturn amount / 2";
        // The stored method is put in place before editing so that the editor opens on it, as a
        // LinkedHashMap copy of the immutable Map.of result.
        CustomFunction.put(button, new LinkedHashMap<>(Map.of("half", stored)));
        ComponentScriptEditor editor = edit(button, "half");
        CustomFunctionEditor methods = find(editor, CustomFunctionEditor.class);
        PythonTextArea script = find(methods, PythonTextArea.class);
        await(() -> script.getText().startsWith("def half("));

        onEdt(() -> {
            script.setCaretPosition(script.getDocument().getLength());
            // The appended "\n\treturn (" leaves a parenthesis open, so the script no longer
            // compiles.
            script.replaceSelection("\n\treturn (");
            return null;
        });
        // The answering thread starts before the click, so that a dialog already showing is not
        // taken for the error dialog; null leaves any text field as it is. join waits until the
        // dialog is answered or 10 seconds pass.
        Thread error = answerNextDialog(null);
        JButton ok = find(editor, JButton.class,
            b -> "EventHandlerDialog-OKButton".equals(b.getName()));
        // The click is queued with invokeLater rather than run through onEdt, so the test thread
        // is free to join the answering thread while the dialog is up.
        EventQueue.invokeLater(ok::doClick);
        error.join();
        onEdt(() -> {
            // Disposing the editor keeps editor() in a later test from finding it still showing.
            editor.dispose();
            return null;
        });
        // The stored method is exactly what it was before the failed edit.
        assertEquals(stored, CustomFunction.get(button).get("half"));
    }

    /**
     * Collects every descendant of the given type in depth-first order, each parent before its
     * children; the container itself is not checked.
     */
    static Component[] allOf(Container c, Class<?> type) {
        List<Component> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container inner) {
                found.addAll(Arrays.asList(allOf(inner, type)));
            }
        }
        return found.toArray(new Component[0]);
    }
}

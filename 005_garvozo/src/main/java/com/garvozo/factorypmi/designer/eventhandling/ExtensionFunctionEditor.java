/*
 * Edits the extension function script of the node selected in the parent script editor's tree, and
 * writes each change back to that node. Selecting a tree path calls initialize, which loads the
 * node's enabled flag and script into a checkbox and a code panel, or blanks and disables them
 * when the selection is not an extension function node. A checkbox item listener and a document
 * listener on the code panel then rebuild the node's ExtensionFunction from both controls. The
 * node field is the shared state: it stays null while initialize fills the controls, so those
 * listeners skip the programmatic updates.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class ExtensionFunctionEditor extends JPanel {

    private final JCheckBox enabledCheckBox;
    private final ExtensionFunctionPanel codeEditor;

    private final SelectComponentPropertyAction insertProperty;
    private final InsertTagAction insertTag;

    /**
     * The current extension function node to which this editor is currently bound. Effectively used as the "model" for
     * this view.
     */
    private ExtensionFunctionNode node;

    public ExtensionFunctionEditor(ComponentScriptEditor parent) {
        super(new MigLayout("fill, ins 0"));

        DesignerContext context = parent.getVision().getDesignerContext();
        ScriptManager scriptManager = context.getScriptManager();
        // Code hints come from the script manager each time the panel asks for them, through a
        // method reference rather than a copied map.
        codeEditor = new ExtensionFunctionPanel(scriptManager::getHintsMap);
        codeEditor.setEnabled(false);

        enabledCheckBox = new JCheckBox(BundleUtil.i18n("words.enabled"));

        PythonTextArea editor = codeEditor.getEditor();
        TextlikeComponent wrapper = TextlikeComponent.of(editor);

        // A chosen component property path goes to the editor through the same text wrapper the
        // tag action uses, and focus then returns to the editor so typing can continue.
        insertProperty = new SelectComponentPropertyAction(parent, this) {
            @Override
            protected void onPropertySelected(String path) {
                wrapper.setText(path);
                wrapper.requestFocus();
            }
        };
        insertProperty.setEnabled(false);
        insertTag = new InsertTagAction(context, wrapper);
        insertTag.setEnabled(false);

        VerticalToolbar toolbar = codeEditor.getToolbar();
        toolbar.addAction(insertProperty);
        toolbar.addAction(insertTag);

        add(enabledCheckBox, "wrap");
        add(codeEditor, "push, grow");

        // A null lead path is ignored and keeps the current binding, while any other selected node
        // that is not an extension function unbinds the editor.
        parent.getTree().addTreeSelectionListener(e -> {
            if (e.getNewLeadSelectionPath() != null) {
                TreePath path = e.getNewLeadSelectionPath();
                if (path.getLastPathComponent() instanceof ExtensionFunctionNode) {
                    initialize((ExtensionFunctionNode) path.getLastPathComponent());
                } else {
                    initialize(null);
                }
            }
        });

        initEvents();
    }

    private void initEvents() {
        // Toggling enables or disables the editor and both insert actions together, and stores a
        // new function holding the current script. The node is marked dirty only if it does not
        // already report a change.
        enabledCheckBox.addItemListener(e -> {
            if (node != null) {
                boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                codeEditor.setEnabled(enabled);
                insertProperty.setEnabled(enabled);
                insertTag.setEnabled(enabled);
                node.setFunction(new ExtensionFunction(enabledCheckBox.isSelected(), codeEditor.getScript()));
                if (!node.isChanged()) {
                    node.setDirty(true);
                }
            }
        });

        // Each edit is compared with the stored script, so an unchanged text produces no new
        // function. When the node had no function yet, the first edit creates one but does not
        // mark the node dirty.
        codeEditor.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                if (node != null) {
                    String script = codeEditor.getScript();
                    String existing = node.getFunction() != null
                        ? node.getFunction().getScript()
                        : null;
                    if (!script.equals(existing)) {
                        node.setFunction(new ExtensionFunction(enabledCheckBox.isSelected(), script));
                        if (existing != null && !node.isChanged()) {
                            node.setDirty(true);
                        }
                    }
                }
            }
        });
    }

    public void initialize(ExtensionFunctionNode node) {
        // This must run before any control is touched, and the node is only reassigned after the
        // last update, or those updates would be written back as user edits.
        this.node = null; // unbound so the listeners ignore the field updates below

        if (node == null) {
            enabledCheckBox.setEnabled(false);
            enabledCheckBox.setSelected(false);
            codeEditor.setEnabled(false);
            insertProperty.setEnabled(false);
            insertTag.setEnabled(false);
            codeEditor.setDescriptor(null);

        } else {
            enabledCheckBox.setEnabled(true);

            ExtensionFunctionDescriptor descriptor = node.getDescriptor();
            ExtensionFunction function = node.getFunction();

            boolean isFunctionActive = (function != null && function.isEnabled());
            enabledCheckBox.setSelected(isFunctionActive);
            codeEditor.setEnabled(isFunctionActive);
            insertProperty.setEnabled(isFunctionActive);
            insertTag.setEnabled(isFunctionActive);

            // A bound node is expected to carry a descriptor, since it is used here and below
            // without a null check.
            codeEditor.setDescriptor(descriptor.toModernDescriptor());

            String script;
            // A stored function has its user-written body pulled out by the descriptor's method
            // name. With no function, the descriptor's default implementation is shown with a
            // leading tab, so an implementation "return value" appears as "\treturn value".
            if (function != null) {
                script = com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor.extractUserScript(
                    function.getScript(),
                    descriptor.getMethodName()
                );
            } else {
                script = "\t" + descriptor.getImplementation();
            }

            codeEditor.setUserScript(script);
        }

        this.node = node;
    }
}

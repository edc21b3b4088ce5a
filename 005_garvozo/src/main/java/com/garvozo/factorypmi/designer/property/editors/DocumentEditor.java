/*
 * Shows a Document property value as a one-line label next to a button that opens a modal JSON
 * editor dialog. Confirming the dialog makes the edited tree the new value; cancelling fires a
 * "cancel-editing" property change on the bean when it is a Component. The dialog is built once in
 * initComponents and reused for every edit. inspect sends null and Document values to the dialog
 * and reports an error for anything else.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.designer.IgnitionDesigner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * An editor for the {@link Document} type.
 */
public class DocumentEditor extends ConfiguratorEditorSupport {

    private JLabel display;
    private JsonEditorDialog viewer;

    @Override
    protected void initComponents() {
        viewer = new JsonEditorDialog(IgnitionDesigner.getFrame());
        display = new JLabel();
        JButton inspectButton = new EditorButton(VectorIcons.get("dataset-browser"));
        inspectButton.setMargin(BUTTON_MARGIN);
        // A null result means either the dialog was cancelled or the current value was not a
        // Document.
        inspectButton.addActionListener(e -> {
            var newVal = inspect();

            if (newVal != null) {
                setValue(newVal);
            } else {
                if (bean instanceof Component) {
                    ((Component) bean).firePropertyChange("cancel-editing", 0L, 1L);
                }
            }
        });

        // The glue is added explicitly below, between the label and the button, so the button
        // stays at the right edge.
        addGlue = false;
        // A zero minimum size lets the label shrink, so long document text cannot push the button
        // out of the panel.
        display.setMinimumSize(new Dimension(0, 0));
        panel.add(display);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(inspectButton);
    }

    @Override
    public void setValue(Object o) {
        // The superclass stores the value first, and the label text is then refreshed from it.
        super.setValue(o);

        if (o instanceof Document) {
            Document document = (Document) o;
            // The unindented form keeps the document text on a single line.
            display.setText(document.toStringNoIndent());
        }
        else {
            display.setText(Objects.toString(o, ""));
        }
    }

    protected DocumentElement inspect() {
        Object currentValue = getValue();

        // A null value still opens the editor, with a model built from null input.
        if (getValue() == null) {
            return viewer.editDocument(null);
        } else if (currentValue instanceof Document) {
            return viewer.editDocument((Document) currentValue);
        }

        ErrorUtil.showError("The data is not a document.");
        return null;
    }

    @SuppressWarnings("serial")
    private static class JsonEditorDialog extends JDialog {
        private final JsonEditor editor = new JsonEditor("{}", false);
        private boolean cancel;

        public JsonEditorDialog(Frame owner) {
            super(owner, "Json Editor", true);

            JButton okButton = new JButton(new BaseAction("Actions.OK") {
                public void actionPerformed(ActionEvent e) {
                    cancel = false;
                    setVisible(false);
                }
            });

            JButton cancelButton = new JButton(new BaseAction("Actions.Cancel") {
                public void actionPerformed(ActionEvent e) {
                    cancel = true;
                    setVisible(false);
                }
            });

            JPanel pane = new JPanel(new MigLayout("ins 6"));
            pane.add(editor, "push, grow, wrap");
            pane.add(okButton, "ax 50%, split");
            pane.add(cancelButton);
            setContentPane(pane);

            setSize(500, 500);
            ErrorUtil.centerComponent(this, owner);
            getRootPane().setDefaultButton(okButton);
        }

        public Document editDocument(Document input) {
            // The flag is reset to true before showing, so closing the window without pressing OK
            // counts as a cancel.
            cancel = true;
            editor.setModel(new DocumentModel(input));
            // On a modal dialog this call blocks until one of the buttons hides it, so the flag is
            // final when it is read below.
            super.setVisible(true);

            if (cancel) {
                return null;
            }
            else {
                // The root of the edited tree is read as a JSON object to build the returned
                // Document.
                JsonObject obj = editor.getModel().getAsJsonTree().getAsJsonObject();
                return new Document(obj);
            }
        }
    }

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        display.setName(prop + "-display");
        // This relies on initComponents having already created the viewer.
        viewer.setName(prop + "-viewer");
    }
}

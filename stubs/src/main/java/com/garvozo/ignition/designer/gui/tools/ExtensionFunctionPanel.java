// Stand-in for the host platform: edits the body of a described Python function. The function's
// "def" line (from the descriptor) is shown above the code and is put back in front of it in the
// whole script.
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;

import java.awt.BorderLayout;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;

public class ExtensionFunctionPanel extends JPanel {
    private final PythonTextArea editor = new PythonTextArea();
    private final JLabel signature = new JLabel(" ");
    private final Supplier<?> hints;
    private ExtensionFunctionDescriptor descriptor;

    /**
     * @param hints the script hints offered for completion (a hints map or a hints tree)
     */
    public ExtensionFunctionPanel(Supplier<?> hints) {
        super(new BorderLayout());
        this.hints = hints;
        add(signature, BorderLayout.NORTH);
        add(new JScrollPane(editor), BorderLayout.CENTER);
    }

    public PythonTextArea getEditor() {
        return editor;
    }

    public VerticalToolbar getToolbar() {
        return editor.getToolbar();
    }

    public Document getDocument() {
        return editor.getDocument();
    }

    public void setDescriptor(ExtensionFunctionDescriptor descriptor) {
        this.descriptor = descriptor;
        signature.setText(descriptor == null ? " "
            : "def " + descriptor.getName() + "(" + String.join(", ", descriptor.getParameters()) + "):");
    }

    public ExtensionFunctionDescriptor getDescriptor() {
        return descriptor;
    }

    /** The body the user edits. */
    public String getUserScript() {
        return editor.getText();
    }

    public void setUserScript(String script) {
        editor.setText(script == null ? "" : script);
        editor.setCaretPosition(0);
    }

    /** The whole function: its def line with the descriptor's arguments (when there is one) and the body. */
    public String getScript() {
        if (descriptor == null) {
            return getUserScript();
        }
        return descriptor.buildMethod(getUserScript());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
    }
}

// Stand-in for the host platform: shows the syntax error or the first schema violation of a JSON editor's document (client.jsonedit).
package com.garvozo.ignition.client.jsonedit;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.List;
import javax.swing.JLabel;

public class JsonEditorErrorLabel extends JLabel {

    private final JsonEditor editor;
    private DocumentModel model;
    private final PropertyChangeListener modelListener = e -> refresh();

    public JsonEditorErrorLabel(JsonEditor editor) {
        this.editor = editor;
        setForeground(Color.RED.darker());
        editor.addPropertyChangeListener("model", e -> watch());
        editor.addPropertyChangeListener("parseError", e -> refresh());
        watch();
    }

    private void watch() {
        if (model != null) {
            model.removePropertyChangeListener("validationResults", modelListener);
        }
        model = editor.getModel();
        if (model != null) {
            model.addPropertyChangeListener("validationResults", modelListener);
        }
        refresh();
    }

    private void refresh() {
        String error = editor.getParseError();
        if (error == null && model != null && !model.getValidationResults().isEmpty()) {
            List<String> r = model.getValidationResults();
            error = r.get(0) + (r.size() > 1 ? " (+" + (r.size() - 1) + " more)" : "");
        }
        setText(error == null ? "" : error);
        setToolTipText(error);
    }
}

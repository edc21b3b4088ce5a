// Stand-in for the host platform: an editor of a JSON document as text; edits that parse go into the model as they are typed ("model" and "parseError" are bound) (client.jsonedit).
package com.garvozo.ignition.client.jsonedit;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;

public class JsonEditor extends JPanel {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private DocumentModel model;
    private final JTextArea text = new JTextArea();
    private final JScrollPane scroll = new JScrollPane(text);
    private final JToolBar toolbar = new JToolBar();
    private String parseError;
    private boolean loading;

    /** An editor of the JSON text. */
    public JsonEditor(String json, boolean readOnly) {
        this(readOnly ? new ReadOnlyDocumentModel(DocumentModel.fromGson(JsonParser.parseString(json)), null)
            : new DocumentModel(DocumentModel.fromGson(JsonParser.parseString(json))), readOnly);
    }

    /** An editor of the model; a read-only editor never changes it. */
    public JsonEditor(DocumentModel model, boolean readOnly) {
        super(new BorderLayout());
        this.readOnly = readOnly;
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        text.setTabSize(2);
        text.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        text.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitEdit();
            }
        });
        toolbar.setFloatable(false);
        toolbar.add(new AbstractAction("Format") {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                commitEdit();
            }
        });
        if (isToolbarVisible()) {
            add(toolbar, BorderLayout.NORTH);
        }
        add(scroll, BorderLayout.CENTER);
        setModel(model);
    }

    private final boolean readOnly;

    /** Whether the editor shows its tool bar (read when it is built). */
    protected boolean isToolbarVisible() {
        return true;
    }

    /** The component holding the text. */
    protected JComponent centerComponent() {
        return scroll;
    }

    public DocumentModel getModel() {
        return model;
    }

    /** Shows the model's document; "model" fires. */
    public void setModel(DocumentModel model) {
        DocumentModel old = this.model;
        this.model = model == null ? new ReadOnlyDocumentModel() : model;
        parseError = null;
        showModel();
        firePropertyChange("model", old, this.model);
    }

    private void showModel() {
        loading = true;
        try {
            text.setText(PRETTY.toJson(model.getAsJsonTree()));
            text.setCaretPosition(0);
        } finally {
            loading = false;
        }
        text.setEditable(!readOnly && model.isEditable() && isEnabled());
    }

    private void textChanged() {
        if (loading || readOnly || !model.isEditable()) {
            return;
        }
        String old = parseError;
        try {
            model.update(JsonParser.parseString(text.getText()));
            parseError = null;
        } catch (JsonParseException | IllegalStateException e) {
            parseError = e.getMessage();
        }
        firePropertyChange("parseError", old, parseError);
    }

    /** The JSON text's syntax error, or null when it parses. */
    public String getParseError() {
        return parseError;
    }

    /** Takes the text into the model (when it parses) and shows the model's document again. */
    public void commitEdit() {
        if (!readOnly && model.isEditable() && !loading) {
            textChanged();
            if (parseError == null) {
                showModel();
            }
        }
    }

    /** The model's document. */
    public JsonElement getJsonElement() {
        return model.getAsJsonTree();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
        text.setEditable(enabled && !readOnly && model != null && model.isEditable());
    }
}

// Stand-in for the host platform: a text area for Python code, with a tool bar of actions beside it
// and the script function hints it offers for completion.
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;

import java.awt.Font;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;

public class PythonTextArea extends JTextArea {
    private final VerticalToolbar toolbar = new VerticalToolbar();
    private Map<String, List<ScriptFunctionHint>> hints = Collections.emptyMap();

    public PythonTextArea() {
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        setTabSize(4);
    }

    /** The text's document (filters may be set on it). */
    @Override
    public javax.swing.text.AbstractDocument getDocument() {
        return (javax.swing.text.AbstractDocument) super.getDocument();
    }

    /** Replaces the selected text (inserts at the caret when nothing is selected). */
    public void setSelectedText(String text) {
        replaceSelection(text);
    }

    public VerticalToolbar getToolbar() {
        return toolbar;
    }

    public void setScriptHintMap(Map<String, List<ScriptFunctionHint>> hints) {
        this.hints = hints == null ? Collections.emptyMap() : hints;
    }

    public Map<String, List<ScriptFunctionHint>> getScriptHintMap() {
        return hints;
    }

    /** What offers completions in this editor (the hints), for the script indexer. */
    public Object getCompletionProvider() {
        return hints;
    }
}

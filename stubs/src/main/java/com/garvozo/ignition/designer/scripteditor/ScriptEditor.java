// Stand-in for the host platform: a script panel for one script of the configuration, in a text
// area.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.script.ScriptConfig;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.PropertyVetoException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public abstract class ScriptEditor extends GlobalScriptEditor.ScriptConfigPanel {
    protected final JTextArea scriptArea = new JTextArea();

    protected ScriptEditor() {
        scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        scriptArea.setTabSize(4);
        add(new JScrollPane(scriptArea), BorderLayout.CENTER);
    }

    protected abstract String getScript(ScriptConfig config);

    protected abstract void saveScript(ScriptConfig config, String script);

    public boolean init(ScriptConfig config) {
        String script = getScript(config);
        scriptArea.setText(script == null ? "" : script);
        scriptArea.setCaretPosition(0);
        return true;
    }

    public void doSave(ScriptConfig config) throws PropertyVetoException {
        saveScript(config, scriptArea.getText());
    }

    public String getText() {
        return scriptArea.getText();
    }

    public void setText(String text) {
        scriptArea.setText(text);
    }
}

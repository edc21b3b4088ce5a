// Stand-in for the host platform: code completion of script functions for a code editor.
package com.garvozo.ignition.designer.scripteditor.component;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.jidesoft.editor.CodeEditor;

public class ScriptIntelliHints {

    private final CodeEditor editor;
    private final Map<String, List<ScriptFunctionHint>> hints;

    /** Installs completion of the hinted functions (Ctrl+Space) on the editor. */
    public ScriptIntelliHints(CodeEditor editor, Map<String, List<ScriptFunctionHint>> hints) {
        this.editor = editor;
        this.hints = hints == null ? Collections.emptyMap() : hints;
        JTextArea area = editor.getPainter();
        area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "intelliHints");
        area.getActionMap().put("intelliHints", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showHints();
            }
        });
    }

    public static ScriptIntelliHints install(CodeEditor editor, Map<String, List<ScriptFunctionHint>> hints) {
        return new ScriptIntelliHints(editor, hints);
    }

    /**
     * The completions of a dotted prefix such as "system.tag.re": the functions of the module
     * ("system.tag") and its sub modules whose names start with the last part, sorted.
     */
    public List<String> getCompletions(String prefix) {
        int dot = prefix.lastIndexOf('.');
        String module = dot < 0 ? "" : prefix.substring(0, dot);
        String start = prefix.substring(dot + 1);
        TreeSet<String> out = new TreeSet<>();
        List<ScriptFunctionHint> fns = hints.get(module);
        if (fns != null) {
            for (ScriptFunctionHint h : fns) {
                if (h.getName().startsWith(start)) {
                    out.add(h.getName());
                }
            }
        }
        String modPrefix = module.isEmpty() ? "" : module + ".";
        for (String m : hints.keySet()) {
            if (m.startsWith(modPrefix) && m.length() > modPrefix.length()) {
                String next = m.substring(modPrefix.length()).split("\\.")[0];
                if (next.startsWith(start)) {
                    out.add(next);
                }
            }
        }
        return new ArrayList<>(out);
    }

    private void showHints() {
        JTextArea area = editor.getPainter();
        int caret = area.getCaretPosition();
        String text = area.getText();
        int begin = caret;
        while (begin > 0 && (Character.isJavaIdentifierPart(text.charAt(begin - 1)) || text.charAt(begin - 1) == '.')) {
            begin--;
        }
        String prefix = text.substring(begin, caret);
        String last = prefix.substring(prefix.lastIndexOf('.') + 1);
        List<String> completions = getCompletions(prefix);
        if (completions.isEmpty()) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        for (String c : completions) {
            JMenuItem item = new JMenuItem(c);
            item.addActionListener(e -> area.replaceRange(c.substring(last.length()), caret, caret));
            menu.add(item);
        }
        try {
            Rectangle r = area.modelToView2D(caret).getBounds();
            menu.show(area, r.x, r.y + r.height);
        } catch (BadLocationException e) {
            menu.show(area, 0, 0);
        }
    }
}

// Stand-in for JIDE Code Editor: the clipboard actions of a code editor. The editor is found from
// the action's source: a menu item of a popup shown on the editor, or a component inside it.
package com.jidesoft.editor.action;

import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

public class DefaultInputHandler {
    public static final ActionListener CLIP_CUT = e -> withEditor(e, ed -> ed.getPainter().cut());
    public static final ActionListener CLIP_COPY = e -> withEditor(e, ed -> ed.getPainter().copy());
    public static final ActionListener CLIP_PASTE = e -> withEditor(e, ed -> ed.getPainter().paste());

    private static void withEditor(ActionEvent e, java.util.function.Consumer<CodeEditor> action) {
        CodeEditor editor = getEditor(e);
        if (editor != null) {
            action.accept(editor);
        }
    }

    /** The code editor the event came from, or null. */
    public static CodeEditor getEditor(ActionEvent e) {
        Object source = e.getSource();
        if (!(source instanceof Component)) {
            return null;
        }
        Component c = (Component) source;
        while (c != null) {
            if (c instanceof CodeEditor) {
                return (CodeEditor) c;
            }
            c = c instanceof JPopupMenu ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        return null;
    }
}

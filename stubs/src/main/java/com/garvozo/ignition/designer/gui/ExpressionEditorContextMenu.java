// Stand-in for the host platform: the right-click menu of an expression editor, offering the
// editor's insert actions.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.expressions.FunctionFactory;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A right-click menu that holds the given non-null actions and keeps the function factory and
 * editor it was made for. getOpPopup and getFuncPopup build fresh sub-menus of operators and of
 * the factory's function names, sorted case-insensitively, whose items insert text at the editor's
 * selection.
 */
public class ExpressionEditorContextMenu extends JPopupMenu {
    private final FunctionFactory functionFactory;
    private final JComponent editor;

    protected ExpressionEditorContextMenu(FunctionFactory functionFactory, JComponent editor, Action[] actions) {
        this.functionFactory = functionFactory;
        this.editor = editor;
        for (Action a : actions) {
            if (a != null) {
                add(a);
            }
        }
    }

    public static ExpressionEditorContextMenu createForCodeEditor(FunctionFactory functionFactory, JComponent editor,
                                                                  Action[] actions) {
        return new ExpressionEditorContextMenu(functionFactory, editor, actions);
    }

    /** The functions the editor's expressions may call. */
    public FunctionFactory getFunctionFactory() {
        return functionFactory;
    }

    public JComponent getEditor() {
        return editor;
    }

    /** The expression language's operators; choosing one puts it into the editor. */
    public JPopupMenu getOpPopup() {
        JPopupMenu popup = new JPopupMenu();
        for (String op : OPERATORS) {
            JMenuItem item = new JMenuItem(op);
            item.addActionListener(e -> insert(" " + op + " "));
            popup.add(item);
        }
        return popup;
    }

    /** The functions the factory names; choosing one puts a call of it into the editor. */
    public JPopupMenu getFuncPopup() {
        JPopupMenu popup = new JPopupMenu();
        for (String name : getFunctionNames()) {
            JMenuItem item = new JMenuItem(name);
            item.addActionListener(e -> insert(name + "()"));
            popup.add(item);
        }
        return popup;
    }

    private java.util.List<String> getFunctionNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (functionFactory instanceof com.garvozo.ignition.common.expressions.AbstractFunctionFactory) {
            names.addAll(((com.garvozo.ignition.common.expressions.AbstractFunctionFactory) functionFactory).getFunctionNames());
        }
        java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private void insert(String text) {
        if (editor instanceof com.jidesoft.editor.CodeEditor) {
            ((com.jidesoft.editor.CodeEditor) editor).setSelectedText(text);
        } else if (editor instanceof javax.swing.text.JTextComponent) {
            ((javax.swing.text.JTextComponent) editor).replaceSelection(text);
        }
    }

    private static final String[] OPERATORS = {"+", "-", "*", "/", "%", "^", "=", "!=", "<", "<=", ">", ">=",
            "&&", "||", "!", "&", "|", "xor", "<<", ">>", "like"};
}

// Stand-in for the host platform: makes the designer's code editors.
package com.garvozo.ignition.designer.scripteditor.component;

public class CodeEditorFactory {

    /** An editor for Python scripts. */
    public static com.jidesoft.editor.CodeEditor newPythonEditor() {
        return newEditor("python");
    }

    /** The editor records its language, and the functions it may complete, as client properties. */
    private static com.jidesoft.editor.CodeEditor newEditor(String language) {
        com.jidesoft.editor.CodeEditor editor = new com.jidesoft.editor.CodeEditor();
        editor.putClientProperty(LANGUAGE, language);
        return editor;
    }

    public static final String LANGUAGE = "codeEditor.language";
    public static final String FUNCTIONS = "codeEditor.functions";

    /** An editor for expressions calling the factory's functions. */
    public static com.jidesoft.editor.CodeEditor newExpressionLanguageEditor(
            com.garvozo.ignition.common.expressions.FunctionFactory functions) {
        com.jidesoft.editor.CodeEditor editor = newEditor("expression");
        editor.putClientProperty(FUNCTIONS, functions);
        return editor;
    }

    /** An editor for SQL queries. */
    public static com.jidesoft.editor.CodeEditor newSQLEditor() {
        return newEditor("sql");
    }
}

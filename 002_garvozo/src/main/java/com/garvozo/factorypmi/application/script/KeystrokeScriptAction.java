/*
 * Runs one keystroke's script text as a Swing action. When the action fires outside design mode
 * and not while serializing, it compiles the text on first use, caches the compiled code and runs
 * it through the script manager. A parse error shows a dialog and leaves the cache empty, and an
 * execution error also shows a dialog.
 */
package com.garvozo.factorypmi.application.script;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;

/**
 * An {@link AbstractAction} implementation that is used to wrap key actions.
 */
public class KeystrokeScriptAction extends AbstractAction {

    private String      script;
    private PyCode      compiledJyCode;
    private ScriptManager manager;

    /**
     * The name becomes the action's NAME value, and both error dialogs and the compiled code's
     * filename label reuse it.
     */
    public KeystrokeScriptAction(String name, ScriptManager manager, String code) {
        super(name);
        script = code;
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent evt) {
        // In design mode, or while serializing, a key press does nothing at all.
        if (FPMISystem.getMode() != FPMISystem.Mode.DESIGN && !FPMISystem.isSerializing()) {
            if (compiledJyCode == null) {

                //compile the script once and cache it
                try {
                    // Exec mode allows several statements in the script. The filename
                    // "<KeyBinding:" plus the action name labels this code in error reports.
                    compiledJyCode = Py.compile_flags(script,
                            "<KeyBinding:" + getValue(Action.NAME) + ">",
                            CompileMode.exec,
                            CompilerFlags.getCompilerFlags().combine(256));
                } catch (PyException e) {
                    ErrorUtil.showError("<HTML><P>Parse Error in keystroke script<P>: '" +
                            getValue(Action.NAME) + "'<P>Error Description:<P>" +
                            e.toString());
                    // Nothing is cached on failure, so each later press compiles again and shows
                    // the error again.
                    return;
                }
            }

            try {
                // Each run gets a locals map from createLocalsMap, so local variables are not
                // shared with other runs of the cached code.
                manager.runCode(compiledJyCode, manager.createLocalsMap());
            } catch (JythonExecException e) {
                ErrorUtil.showError("<HTML>Error executing global keystroke script for <b>" +
                                    getValue(Action.NAME) + "</b>", e);
            }


        }
    }
}

/*
 * Edits client keystroke scripts, kept as a map from keystroke to script text on a
 * ClientScriptConfig. New and reconfigured keys both come from a modal dialog built around a
 * shared chooser. The chosen stroke string is checked by Swing's KeyStroke parser and against a
 * small reserved list before it is accepted. A null result means no key was chosen, whether the
 * dialog was cancelled or the stroke was rejected.
 */
package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.KeystrokeKey;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.AbstractMultiScriptEditor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class KeystrokeScriptEditor extends AbstractMultiScriptEditor<KeystrokeKey> {


    /**
     * A single chooser is reused by every dialog, so it is reset before each showing.
     */
    KeystrokeChooser chooser = new KeystrokeChooser();
    /**
     * Matched by exact string equality with the chooser's stroke text, so only these two F10 forms
     * are blocked; for example "ctrl pressed F10" is not in the list.
     */
    static final List<String> reservedKeyStrokes = Arrays.asList("pressed F10", "released F10");

    public KeystrokeScriptEditor(DesignerContext context) {
        super(context);
    }

    @Override
    protected KeystrokeKey chooseNewKey() {
        chooser.reset();
        // Options and initial value are null, so the standard OK and Cancel buttons are shown;
        // pressing Cancel or closing the dialog leads to a null result.
        int result = JOptionPane.showOptionDialog(this, chooser, "Choose Keystroke",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (result == JOptionPane.OK_OPTION) {

            try {

                KeystrokeKey key = chooser.getKeyStrokeString();

                // KeyStroke.getKeyStroke(String) returns null for text it can't parse, so an
                // unparseable stroke is reported and no key is returned.
                if (KeyStroke.getKeyStroke(key.getStroke()) == null) {
                    ErrorUtil.showError("Invalid Keystroke: " + key.getStroke());
                    return null;
                }

                if (reservedKeyStrokes.contains(key.getStroke())) {
                    ErrorUtil.showError("<HTML>Keystroke <i>" + key.getStroke() + "</i> is reserved." +
                            "");
                    return null;
                }
                return key;
            } catch (IllegalArgumentException iae) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected KeystrokeKey reconfigureKey(KeystrokeKey key) {
        // The existing key is ignored; reconfiguring opens the same dialog, and the new key is
        // validated exactly as a new one would be.
        return chooseNewKey();
    }

    @Override
    protected String getListTitle() {
        return "Keystroke:";
    }

    @Override
    protected String getNoun() {
        return "keystroke";
    }

    @Override
    protected Map<KeystrokeKey, String> getScripts(ScriptConfig sc) {
        ClientScriptConfig csc = (ClientScriptConfig) sc;
        return csc.getKeyScripts();
    }

    @Override
    protected boolean isReconfigureActionPresent() {
        return true;
    }

    @Override
    protected void storeScripts(ScriptConfig sc, Map<KeystrokeKey, String> scripts) {
        ClientScriptConfig csc = (ClientScriptConfig) sc;
        csc.setKeyScripts(scripts);
    }


    @Override
    protected Icon getDeleteIcon() {
        return IconUtil.getIcon("scroll_delete", IconUtil.S_16);
    }

    @Override
    protected Icon getNewIcon() {
        return IconUtil.getIcon("scroll_add", IconUtil.S_16);
    }

    @Override
    protected Icon getReconfigureIcon() {
        return IconUtil.getIcon("scroll_preferences", IconUtil.S_16);
    }


    public Icon getIcon() {
        return VectorIcons.getInteractive("keyboard-key");
    }

    public String getTitleKey() {
        return "fpmi.ClientScriptEditor.KeyStroke";
    }
}

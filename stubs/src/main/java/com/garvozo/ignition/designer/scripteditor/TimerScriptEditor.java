// Stand-in for the host platform: the panel for the timer scripts of the configuration, one script
// per timer.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class TimerScriptEditor extends AbstractMultiScriptEditor<TimerKey> {
    private final String titleKey;

    public TimerScriptEditor(DesignerContext context, String titleKey) {
        super(context);
        this.titleKey = titleKey;
    }

    protected TimerKey chooseNewKey() {
        String name = JOptionPane.showInputDialog(this, "Name of the new timer:");
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        TimerKey key = new TimerKey();
        key.setName(name.trim());
        return key;
    }

    /** Changes the timer's delay in place (the timer stays the same key). */
    protected TimerKey reconfigureKey(TimerKey key) {
        String delay = JOptionPane.showInputDialog(this, "Delay (ms):", key.getDelay());
        if (delay != null && delay.trim().matches("\\d+")) {
            key.setDelay(Integer.parseInt(delay.trim()));
            keyList.repaint();
        }
        return null;
    }

    protected String getListTitle() {
        return "Timers:";
    }

    protected String getNoun() {
        return "timer";
    }

    protected Map<TimerKey, String> getScripts(ScriptConfig config) {
        return config.getTimerScripts();
    }

    protected boolean isReconfigureActionPresent() {
        return true;
    }

    protected void storeScripts(ScriptConfig config, Map<TimerKey, String> scripts) {
        config.setTimerScripts(scripts);
    }

    protected Icon getDeleteIcon() {
        return null;
    }

    protected Icon getNewIcon() {
        return null;
    }

    protected Icon getReconfigureIcon() {
        return null;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return null;
    }
}

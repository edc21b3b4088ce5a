// Stand-in for the host platform: the panel for the shutdown script of the configuration.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.script.ScriptConfig;

import javax.swing.Icon;

public class ShutdownScriptEditor extends ScriptEditor {
    private final String titleKey;

    public ShutdownScriptEditor(String titleKey) {
        this.titleKey = titleKey;
    }

    protected String getScript(ScriptConfig config) {
        return config.getShutdownScript();
    }

    protected void saveScript(ScriptConfig config, String script) {
        config.setShutdownScript(script);
    }

    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return null;
    }
}

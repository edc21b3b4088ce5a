// Stand-in for the host platform: the panel for the startup script of the configuration.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.script.ScriptConfig;

import javax.swing.Icon;

public class StartupScriptEditor extends ScriptEditor {
    private final String titleKey;

    public StartupScriptEditor(String titleKey) {
        this.titleKey = titleKey;
    }

    protected String getScript(ScriptConfig config) {
        return config.getStartupScript();
    }

    protected void saveScript(ScriptConfig config, String script) {
        config.setStartupScript(script);
    }

    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return null;
    }
}

// Stand-in for the host platform: the editor tab of a startup script resource.
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;

import java.awt.BorderLayout;

public abstract class StartupScriptTab extends EventScriptTab<ScriptConfig.StartupScript> {

    protected StartupScriptTab(AbstractDesignableWorkspace workspace, ResourcePath path, String titleKey) {
        super(workspace, path, titleKey);
    }

    protected ScriptConfig.StartupScript deserialize(Resource resource) {
        return ScriptConfig.StartupScript.ofResource(resource);
    }

    protected void serializeResource(ResourceBuilder builder, ScriptConfig.StartupScript config) {
        ScriptConfig.StartupScript.serialize(config.script(), config.enabled(), getFunctionDescriptor()).accept(builder);
    }

    protected ScriptConfig.StartupScript getObjectForSave() {
        return new ScriptConfig.StartupScript(scriptEditor.getUserScript(), enabledCheckbox.isSelected());
    }

    protected void init(ScriptConfig.StartupScript config) {
        removeAll();
        setLayout(new BorderLayout());
        initEditorPanel();
        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());
        add(editorPanel, BorderLayout.CENTER);
    }
}

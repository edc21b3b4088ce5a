// Stand-in for the host platform: the editor tab of a shutdown script resource.
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;

import java.awt.BorderLayout;

public abstract class ShutdownScriptTab extends EventScriptTab<ScriptConfig.ShutdownScript> {

    protected ShutdownScriptTab(AbstractDesignableWorkspace workspace, ResourcePath path, String titleKey) {
        super(workspace, path, titleKey);
    }

    protected ScriptConfig.ShutdownScript deserialize(Resource resource) {
        return ScriptConfig.ShutdownScript.ofResource(resource);
    }

    protected void serializeResource(ResourceBuilder builder, ScriptConfig.ShutdownScript config) {
        ScriptConfig.ShutdownScript.serialize(config.script(), config.enabled(), getFunctionDescriptor()).accept(builder);
    }

    protected ScriptConfig.ShutdownScript getObjectForSave() {
        return new ScriptConfig.ShutdownScript(scriptEditor.getUserScript(), enabledCheckbox.isSelected());
    }

    protected void init(ScriptConfig.ShutdownScript config) {
        removeAll();
        setLayout(new BorderLayout());
        initEditorPanel();
        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());
        add(editorPanel, BorderLayout.CENTER);
    }
}

// Stand-in for the host platform: the search object of a shutdown script resource.
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;

import javax.swing.Icon;

public class ShutdownScriptSearchObject extends AbstractScriptSearchObject {
    private ScriptConfig.ShutdownScript script;

    public ShutdownScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        script = ScriptConfig.ShutdownScript.ofResource(resource);
    }

    public Icon getIcon() {
        return null;
    }

    @Override
    public String getOwnerName() {
        return "Shutdown Script";
    }

    public String getText() {
        return script.script();
    }

    public void setText(String value) {
        script = new ScriptConfig.ShutdownScript(value, script.enabled());
        saveResource();
    }

    protected void serializeResource(ResourceBuilder builder) {
        ScriptConfig.ShutdownScript.serialize(script.script(), script.enabled(), null).accept(builder);
    }

    protected void openEditor() {
    }
}

// Stand-in for the host platform: the search object of a startup script resource.
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;

import javax.swing.Icon;

public class StartupScriptSearchObject extends AbstractScriptSearchObject {
    private ScriptConfig.StartupScript script;

    public StartupScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        script = ScriptConfig.StartupScript.ofResource(resource);
    }

    public Icon getIcon() {
        return null;
    }

    @Override
    public String getOwnerName() {
        return "Startup Script";
    }

    public String getText() {
        return script.script();
    }

    public void setText(String value) {
        script = new ScriptConfig.StartupScript(value, script.enabled());
        saveResource();
    }

    protected void serializeResource(ResourceBuilder builder) {
        ScriptConfig.StartupScript.serialize(script.script(), script.enabled(), null).accept(builder);
    }

    protected void openEditor() {
    }
}

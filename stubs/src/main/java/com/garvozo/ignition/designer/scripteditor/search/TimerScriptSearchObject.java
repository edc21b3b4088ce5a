// Stand-in for the host platform: the search object of a timer script resource.
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;

import javax.swing.Icon;

public class TimerScriptSearchObject extends AbstractScriptSearchObject {
    private ScriptConfig.TimerScript script;

    public TimerScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        script = ScriptConfig.TimerScript.ofResource(resource);
    }

    public Icon getIcon() {
        return null;
    }

    @Override
    public String getOwnerName() {
        return "Timer Script [" + resource.getResourceName() + "]";
    }

    public String getText() {
        return script.script();
    }

    public void setText(String value) {
        script = new ScriptConfig.TimerScript(script.timerKey(), value);
        saveResource();
    }

    protected void serializeResource(ResourceBuilder builder) {
        ScriptConfig.TimerScript.serialize(script.timerKey(), script.script(), null).accept(builder);
    }

    protected void openEditor() {
    }
}

// Stand-in for the host platform: the search object of a message handler script resource.
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;

import javax.swing.Icon;

public class MessageHandlerScriptSearchObject extends AbstractScriptSearchObject {
    private ScriptConfig.MessageHandlerScript script;

    public MessageHandlerScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        script = ScriptConfig.MessageHandlerScript.ofResource(resource);
    }

    public Icon getIcon() {
        return null;
    }

    @Override
    public String getOwnerName() {
        return "Message Handler [" + resource.getResourceName() + "]";
    }

    public String getText() {
        return script.script();
    }

    public void setText(String value) {
        script = new ScriptConfig.MessageHandlerScript(script.messageHandlerKey(), value);
        saveResource();
    }

    protected void serializeResource(ResourceBuilder builder) {
        ScriptConfig.MessageHandlerScript.serialize(script.messageHandlerKey(), script.script(), null).accept(builder);
    }

    protected void openEditor() {
    }
}

// Stand-in for the host platform: the search object of a tag change script resource.
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;

import javax.swing.Icon;

public class TagChangeScriptSearchObject extends AbstractScriptSearchObject {
    private final TagChangeScript script;

    public TagChangeScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        script = ScriptConfig.TagChangeScriptEvent.ofResource(resource).script();
    }

    public Icon getIcon() {
        return null;
    }

    @Override
    public String getOwnerName() {
        return "Tag Change Script [" + resource.getResourceName() + "]";
    }

    public String getText() {
        return script.getScript();
    }

    public void setText(String value) {
        script.setScript(value);
        saveResource();
    }

    protected void serializeResource(ResourceBuilder builder) {
        ScriptConfig.TagChangeScriptEvent.serialize(script, null).accept(builder);
    }

    protected void openEditor() {
    }
}

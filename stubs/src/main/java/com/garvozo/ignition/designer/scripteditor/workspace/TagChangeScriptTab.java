// Stand-in for the host platform: the editor tab of a tag change script resource: the tag paths it
// watches and the script.
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.scripteditor.PathEditor;

import java.awt.BorderLayout;

public abstract class TagChangeScriptTab extends EventScriptTab<ScriptConfig.TagChangeScriptEvent> {
    protected PathEditor pathEditor;
    private String name;

    protected TagChangeScriptTab(AbstractDesignableWorkspace workspace, ResourcePath path, String titleKey) {
        super(workspace, path, titleKey);
    }

    /** Builds the path editor. */
    protected void initPathEditor() {
        pathEditor = new PathEditor(context, false);
    }

    protected ScriptConfig.TagChangeScriptEvent deserialize(Resource resource) {
        return ScriptConfig.TagChangeScriptEvent.ofResource(resource);
    }

    protected void serializeResource(ResourceBuilder builder, ScriptConfig.TagChangeScriptEvent config) {
        ScriptConfig.TagChangeScriptEvent.serialize(config.script(), getFunctionDescriptor()).accept(builder);
    }

    protected ScriptConfig.TagChangeScriptEvent getObjectForSave() {
        TagChangeScript script = new TagChangeScript(name, scriptEditor.getUserScript());
        script.setPaths(pathEditor.getPaths());
        script.setEnabled(enabledCheckbox.isSelected());
        return new ScriptConfig.TagChangeScriptEvent(script);
    }

    protected void init(ScriptConfig.TagChangeScriptEvent config) {
        removeAll();
        setLayout(new BorderLayout());
        name = config.script().getName();
        initEditorPanel();
        initPathEditor();
        pathEditor.setPaths(config.script().getPaths());
        enabledCheckbox.setSelected(config.script().isEnabled());
        scriptEditor.setUserScript(config.script().getScript());
        add(pathEditor, BorderLayout.NORTH);
        add(editorPanel, BorderLayout.CENTER);
    }
}

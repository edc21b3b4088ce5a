/*
 * Client-side tag change script editor tab: it reuses the inherited tag-change editing with the
 * client descriptor and script hints, sets the inherited scope field to 4 once the superclass
 * constructor has run, and overrides the hook that builds the tag path editor.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.scripteditor.PathEditor;
import com.garvozo.ignition.designer.scripteditor.workspace.TagChangeScriptTab;

import java.util.function.Supplier;

public class ClientTagChangeScriptTab extends TagChangeScriptTab {
    public ClientTagChangeScriptTab(WindowWorkspace workspace, ResourcePath path) {
        super(workspace, path, "fpmi.ClientScriptEditor.TagChange");
        this.scope = 4;
    }

    protected Supplier<PackageTreeNode> getScriptHints() {
        // The manager is resolved when the reference is created; the hints tree is fetched again
        // on each get().
        return context.getScriptManager()::getHintsTree;
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return ClientScriptConfig.TAG_CHANGE_DESCRIPTOR;
    }

    /**
     * Replaces the superclass's path editor with one built from the designer context and a true
     * flag.
     */
    protected void initPathEditor() {
        pathEditor = new PathEditor(context, true);
    }
}

/*
 * Client-side startup script editor tab: it reuses the inherited startup editing with the client
 * startup descriptor and script hints taken from the context's script manager, and sets the
 * inherited scope field to 4 once the superclass constructor has run.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.scripteditor.workspace.StartupScriptTab;

import java.util.function.Supplier;

public class ClientStartupScriptTab extends StartupScriptTab {
    public ClientStartupScriptTab(WindowWorkspace workspace, ResourcePath path) {
        super(workspace, path, "fpmi.ClientScriptEditor.StartupScript");
        this.scope = 4;
    }

    protected Supplier<PackageTreeNode> getScriptHints() {
        // The manager is resolved when the reference is created; the hints tree is fetched again
        // on each get().
        return context.getScriptManager()::getHintsTree;
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return ClientScriptConfig.STARTUP_DESCRIPTOR;
    }
}

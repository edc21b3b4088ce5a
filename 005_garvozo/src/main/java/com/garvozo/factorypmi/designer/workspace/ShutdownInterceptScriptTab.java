package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.script.ClientScriptConfig.ShutdownInterceptScript;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;

import java.util.function.Supplier;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

/**
 * Editor tab for the client shutdown-intercept script, which runs when the client is asked to
 * close and may cancel the close. The enabled box switches the script on and off.
 */
public class ShutdownInterceptScriptTab extends EventScriptTab<ShutdownInterceptScript> {

    public ShutdownInterceptScriptTab(WindowWorkspace workspace, ResourcePath path) {
        super(workspace, path, "fpmi.ClientScriptEditor.ShutdownIntercept");
        // Same scope value as the other client script tabs.
        scope = 4;
    }

    @Override
    public Icon getTabIcon() {
        return VectorIcons.getInteractive("scroll-stop");
    }

    @Override
    protected ShutdownInterceptScript deserialize(Resource resource) throws Exception {
        return ShutdownInterceptScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, ShutdownInterceptScript config) {
        // The enabled flag is saved beside the script, so switching it off keeps the script text.
        ShutdownInterceptScript.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected ShutdownInterceptScript getObjectForSave() {
        // Reads the live editor and checkbox, so this is only valid after init has built them.
        return new ShutdownInterceptScript(scriptEditor.getUserScript(), enabledCheckbox.isSelected());
    }

    protected Supplier<PackageTreeNode> getScriptHints() {
        // The script manager is taken when this is called; the hints tree is fetched each time the
        // supplier is used.
        return context.getScriptManager()::getHintsTree;
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return ShutdownInterceptScript.DESCRIPTOR;
    }

    @Override
    protected void init(ShutdownInterceptScript config) {
        // init may run again on reload, so the old children are cleared before rebuilding.
        removeAll();
        // The layout is also replaced on each init, since removeAll leaves the old manager in
        // place.
        setLayout(new MigLayout("fill, insets 8"));

        initEditorPanel();
        // The config's values are set after initEditorPanel, so they go into the editor and
        // checkbox just built.
        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());

        // "push, grow" gives the editor panel all the room in the tab.
        add(editorPanel, "push, grow");
    }
}

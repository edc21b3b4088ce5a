/*
 * Edits a client menu bar definition in a designer tab through a MenuEditor instead of a plain
 * script editor. init builds a fresh editor from the loaded config. getObjectForSave commits
 * pending edits and wraps the editor's root node, and serializeResource writes that node into a
 * resource builder. dispose unregisters the editor's node code editor from ScriptIndexer.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.script.ClientScriptConfig.MenubarScript;
import com.garvozo.factorypmi.designer.scripteditor.MenuEditor;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.jidesoft.editor.CodeEditor;
import com.garvozo.ignition.designer.gui.tools.ScriptIndexer;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class MenubarScriptTab extends EventScriptTab<MenubarScript> {
    private MenuEditor menuEditor;

    public MenubarScriptTab(WindowWorkspace workspace, ResourcePath resourcePath) {
        super(workspace, resourcePath, "fpmi.ClientScriptEditor.MenuEditor");

        scope = 2;
    }

    @Override
    public Icon getTabIcon() {
        return VectorIcons.getInteractive("window-up");
    }

    @Override
    protected MenubarScript deserialize(Resource resource) throws Exception {
        return MenubarScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, MenubarScript config) {
        MenubarScript.serialize(config.rootNode()).accept(builder);
    }

    @Override
    protected MenubarScript getObjectForSave() {
        // Commits pending edits first so that getRoot reflects them.
        menuEditor.commitChanges();
        return new MenubarScript(menuEditor.getRoot());
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        // No function descriptor is supplied for this tab.
        return null;
    }

    @Override
    protected void init(MenubarScript config) {
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));
        // A new editor is built on every init, replacing the one from any earlier call.
        menuEditor = new MenuEditor(context);
        menuEditor.init(config);

        add(menuEditor, "push, grow");
    }

    @Override
    public void dispose() {
        // Depends on init having created menuEditor.
        CodeEditor pythonEditor = menuEditor.getNodeEditor();
        ScriptIndexer.unregister(pythonEditor);
    }
}

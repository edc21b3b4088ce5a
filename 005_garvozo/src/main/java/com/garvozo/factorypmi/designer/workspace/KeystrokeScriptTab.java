/*
 * Edits a client script bound to a keystroke in a designer tab. The tab shows a keystroke chooser
 * beside a script editor. A resource is read with deserialize and shown by init. getObjectForSave
 * builds a KeystrokeScript from the chooser and editor, and serializeResource writes that script's
 * key and script into a resource builder.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.script.ClientScriptConfig.KeystrokeScript;
import com.garvozo.factorypmi.designer.scripteditor.KeystrokeChooser;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;

import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

public class KeystrokeScriptTab extends EventScriptTab<KeystrokeScript> {
    private KeystrokeChooser keystrokeChooser;

    public KeystrokeScriptTab(WindowWorkspace workspace, ResourcePath path) {
        super(workspace, path, "fpmi.ClientScriptEditor.KeyStroke");

        // The scope is assigned after the superclass constructor has run.
        scope = 4;
    }

    @Override
    public Icon getTabIcon() {
        return VectorIcons.getInteractive("keyboard-key");
    }

    @Override
    protected KeystrokeScript deserialize(Resource resource) throws Exception {
        return KeystrokeScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, KeystrokeScript config) {
        KeystrokeScript.serialize(config.keystrokeKey(), config.script()).accept(builder);
    }

    @Override
    protected KeystrokeScript getObjectForSave() {
        // Depends on init having run first, since keystrokeChooser is only created there.
        return new KeystrokeScript(keystrokeChooser.getKeyStrokeString(), scriptEditor.getUserScript());
    }

    protected Supplier<PackageTreeNode> getScriptHints() {
        // context.getScriptManager() is resolved now, but getHintsTree is called only when the
        // supplier is used.
        return context.getScriptManager()::getHintsTree;
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return KeystrokeScript.DESCRIPTOR;
    }

    @Override
    protected void init(KeystrokeScript config) {
        // Clearing first lets a repeated init replace the earlier split pane instead of adding a
        // second one.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        JSplitPane split = new JSplitPane();
        split.setOneTouchExpandable(true);
        // The chooser starts 400 pixels wide.
        split.setDividerLocation(400);

        keystrokeChooser = new KeystrokeChooser(config.keystrokeKey());
        split.setLeftComponent(keystrokeChooser);

        // Must run before enabledCheckbox, scriptEditor and editorPanel are used below.
        initEditorPanel();
        enabledCheckbox.setSelected(true);
        // The checkbox is shown checked but locked, so the user cannot turn it off in this tab.
        enabledCheckbox.setEnabled(false);
        scriptEditor.setUserScript(config.script());
        split.setRightComponent(editorPanel);

        add(split, "push, grow");
    }
}

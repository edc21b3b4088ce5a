/*
 * Client-side message handler editor tab that keeps the inherited message-handler editing but
 * supplies the client descriptor and client script hints. It sets the inherited scope field to 4
 * after the superclass constructor returns, and rebuilds its layout in init: a header row holding
 * the message settings and an enabled checkbox, then a script editor that fills the remaining
 * space.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.scripteditor.workspace.MessageHandlerScriptTab;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ClientMessageHandlerScriptTab extends MessageHandlerScriptTab {

    public ClientMessageHandlerScriptTab(WindowWorkspace workspace, ResourcePath resourcePath) {
        super(workspace, resourcePath, "fpmi.ClientScriptEditor.MessageHandler");
        // Assigned after super(...) returns, so anything the superclass constructor did already
        // ran with the scope it set itself.
        this.scope = 4;
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return ClientScriptConfig.MESSAGE_DESCRIPTOR;
    }

    protected Supplier<PackageTreeNode> getScriptHints() {
        // The script manager is fetched when the method reference is created, and getHintsTree
        // runs on each get(); a null manager here throws immediately.
        return context.getScriptManager()::getHintsTree;
    }

    @Override
    protected void init(ScriptConfig.MessageHandlerScript config) {
        // Clears previously added components so that calling init again does not stack a second
        // header and editor.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        messageConfigPanel = new MessageConfigPanel(config.messageHandlerKey(), true, true, false);
        messageConfigPanel.setLayout(new MigLayout("insets 0, fill"));

        enabledCheckbox = new JCheckBox();

        JPanel headerPanel = new JPanel(new MigLayout("fillx, insets 0"));
        headerPanel.add(messageConfigPanel, "align, left");
        // "split 2" makes the label and the checkbox share one right-aligned cell, keeping them
        // together on the header row.
        headerPanel.add(HeaderLabel.forKey("words.enabled"), "split 2, align right");
        headerPanel.add(enabledCheckbox, "align right");

        // "wrap" ends the header row, so the script editor added next starts on its own row and
        // "push, grow" gives it all remaining space.
        add(headerPanel, "grow, wrap");

        scriptEditor = new ExtensionFunctionPanel(getScriptHints());
        scriptEditor.setDescriptor(getFunctionDescriptor());
        add(scriptEditor, "push, grow");

        // Controls are filled from the config last: the checkbox from the key's enabled flag, then
        // the script, after the editor has its descriptor.
        enabledCheckbox.setSelected(config.messageHandlerKey().isEnabled());
        scriptEditor.setUserScript(config.script());
    }
}

// Stand-in for the host platform: the editor tab of a message handler script resource: the message
// settings and the script.
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class MessageHandlerScriptTab extends EventScriptTab<ScriptConfig.MessageHandlerScript> {
    protected MessageConfigPanel messageConfigPanel;

    protected MessageHandlerScriptTab(AbstractDesignableWorkspace workspace, ResourcePath path, String titleKey) {
        super(workspace, path, titleKey);
    }

    /** The settings of a message handler: the name of the message it handles. */
    protected static class MessageConfigPanel extends JPanel {
        private final MessageHandlerKey key;
        private final JTextField name;

        /**
         * @param showName      whether the message name can be edited
         * @param showEnabled   whether the handler can be switched off here
         * @param showThreading whether the thread the handler runs in can be chosen
         */
        public MessageConfigPanel(MessageHandlerKey key, boolean showName, boolean showEnabled, boolean showThreading) {
            super(new FlowLayout(FlowLayout.LEFT));
            this.key = key;
            this.name = new JTextField(key.getName(), 20);
            name.setEditable(showName);
            add(new JLabel("Message"));
            add(name);
        }

        /** The handler's settings, with the edited name. */
        public MessageHandlerKey getMessageHandlerKey() {
            MessageHandlerKey k = new MessageHandlerKey(name.getText().trim());
            k.setEnabled(key.isEnabled());
            return k;
        }
    }

    protected ScriptConfig.MessageHandlerScript deserialize(Resource resource) {
        return ScriptConfig.MessageHandlerScript.ofResource(resource);
    }

    protected void serializeResource(ResourceBuilder builder, ScriptConfig.MessageHandlerScript config) {
        ScriptConfig.MessageHandlerScript.serialize(config.messageHandlerKey(), config.script(), getFunctionDescriptor()).accept(builder);
    }

    protected ScriptConfig.MessageHandlerScript getObjectForSave() {
        MessageHandlerKey key = messageConfigPanel.getMessageHandlerKey();
        key.setEnabled(enabledCheckbox.isSelected());
        return new ScriptConfig.MessageHandlerScript(key, scriptEditor.getUserScript());
    }

    protected void init(ScriptConfig.MessageHandlerScript config) {
        removeAll();
        setLayout(new BorderLayout());
        messageConfigPanel = new MessageConfigPanel(config.messageHandlerKey(), true, true, false);
        initEditorPanel();
        enabledCheckbox.setSelected(config.messageHandlerKey().isEnabled());
        scriptEditor.setUserScript(config.script());
        add(messageConfigPanel, BorderLayout.NORTH);
        add(editorPanel, BorderLayout.CENTER);
    }
}

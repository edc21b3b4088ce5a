// Stand-in for the host platform: the panel for the message handler scripts of the configuration,
// one script per message name.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class MessageHandlerEditor extends AbstractMultiScriptEditor<MessageHandlerKey> {
    private final String titleKey;

    /**
     * @param clientScope whether the handlers run in clients (true) rather than in the gateway
     */
    public MessageHandlerEditor(DesignerContext context, String titleKey, boolean clientScope) {
        super(context);
        this.titleKey = titleKey;
    }

    protected MessageHandlerKey chooseNewKey() {
        String name = JOptionPane.showInputDialog(this, "Message name:");
        return name == null || name.trim().isEmpty() ? null : new MessageHandlerKey(name.trim());
    }

    protected MessageHandlerKey reconfigureKey(MessageHandlerKey key) {
        String name = JOptionPane.showInputDialog(this, "Message name:", key.getName());
        return name == null || name.trim().isEmpty() ? null : new MessageHandlerKey(name.trim());
    }

    protected String getListTitle() {
        return "Message Handlers:";
    }

    protected String getNoun() {
        return "message handler";
    }

    protected Map<MessageHandlerKey, String> getScripts(ScriptConfig config) {
        return config.getMessageHandlerScripts();
    }

    protected boolean isReconfigureActionPresent() {
        return true;
    }

    protected void storeScripts(ScriptConfig config, Map<MessageHandlerKey, String> scripts) {
        config.setMessageHandlerScripts(scripts);
    }

    protected Icon getDeleteIcon() {
        return null;
    }

    protected Icon getNewIcon() {
        return null;
    }

    protected Icon getReconfigureIcon() {
        return null;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return null;
    }
}

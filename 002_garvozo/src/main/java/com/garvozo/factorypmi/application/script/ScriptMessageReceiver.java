/*
 * Listens for pushed notifications filtered on script-message and passes each message's handler
 * name and payload to a MessageHandlerManager.
 */
package com.garvozo.factorypmi.application.script;

import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageHandlerManager;
import com.garvozo.ignition.common.script.message.ScriptMessage;

import org.apache.log4j.Logger;
import org.python.core.PyDictionary;

public class ScriptMessageReceiver extends FilteredPushNotificationListener{
    MessageHandlerManager manager;
    private final Logger logger = Logger.getLogger(getClass());

    public ScriptMessageReceiver(MessageHandlerManager manager){
        super("", new String[]{"script-message"});
        this.manager = manager;
    }

    @Override
    protected void receive(PushNotification notification) {
        // The cast assumes every notification reaching here carries a ScriptMessage; any other
        // message type throws ClassCastException.
        ScriptMessage message = (ScriptMessage)notification.getMessage();
        String messageHandler = message.getMessageHandler();
        PyDictionary messagePayload = message.getMessagePayload();
        try {
            manager.processMessage(messageHandler, messagePayload);
        }catch (MessageHandlerException e){
            logger.error(String.format("Client script MessageHandlerException, message handler '%s'",messageHandler), e);
        }
    }
}

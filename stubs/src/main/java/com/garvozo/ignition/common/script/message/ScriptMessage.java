// Stand-in for the host platform: a message sent to a client's message handler: the handler name
// and the payload.
package com.garvozo.ignition.common.script.message;

import java.io.Serializable;

import org.python.core.PyDictionary;

public class ScriptMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String messageHandler;
    private final PyDictionary messagePayload;

    public ScriptMessage(String messageHandler, PyDictionary messagePayload) {
        this.messageHandler = messageHandler;
        this.messagePayload = messagePayload == null ? new PyDictionary() : messagePayload;
    }

    public String getMessageHandler() {
        return messageHandler;
    }

    public PyDictionary getMessagePayload() {
        return messagePayload;
    }
}

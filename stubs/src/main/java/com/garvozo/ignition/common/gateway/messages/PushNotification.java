// Stand-in for the host platform: a message the gateway pushes to clients: module id, message
// type and a serializable message.
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;

public class PushNotification implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String moduleId;
    private final String messageType;
    private final Serializable message;

    public PushNotification(String moduleId, String messageType, Serializable message) {
        this.moduleId = moduleId;
        this.messageType = messageType;
        this.message = message;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getMessageType() {
        return messageType;
    }

    public Serializable getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PushNotification[" + moduleId + ", " + messageType + "]";
    }
}

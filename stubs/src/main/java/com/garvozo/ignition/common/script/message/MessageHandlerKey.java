// Stand-in for the host platform: identifies a message handler script: the message name it
// handles and whether it is enabled.
package com.garvozo.ignition.common.script.message;

import java.io.Serializable;
import java.util.Objects;

public class MessageHandlerKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name = "handler";
    private boolean enabled = true;

    public MessageHandlerKey() {
    }

    public MessageHandlerKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageHandlerKey k && Objects.equals(name, k.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

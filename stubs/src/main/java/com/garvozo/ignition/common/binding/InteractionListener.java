// Stand-in for the host platform: told when something a binding reads (a property, a tag, a
// timer inside an expression) changed, so the binding runs again.
package com.garvozo.ignition.common.binding;

public interface InteractionListener {
    void childInteractionUpdated();
}

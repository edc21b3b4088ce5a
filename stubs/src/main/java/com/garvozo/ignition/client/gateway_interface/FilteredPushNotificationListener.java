// Stand-in for the host platform: a push notification listener that receives only the
// notifications of one module id ("" for any) and message types; optionally on the event thread.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.messages.PushNotification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public abstract class FilteredPushNotificationListener implements PushNotificationListener {
    private final String moduleId;
    private final Set<String> messageTypes;

    public FilteredPushNotificationListener(String moduleId, String... messageTypes) {
        this.moduleId = moduleId == null ? "" : moduleId;
        this.messageTypes = new HashSet<>(Arrays.asList(messageTypes));
    }

    @Override
    public final void receiveNotification(PushNotification notification) {
        boolean moduleMatches = moduleId.isEmpty() || moduleId.equals(notification.getModuleId());
        if (!moduleMatches || !messageTypes.contains(notification.getMessageType())) {
            return;
        }
        if (dispatchOnEDT() && !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> receive(notification));
        } else {
            receive(notification);
        }
    }

    protected abstract void receive(PushNotification notification);

    /** True to receive on the event dispatch thread. */
    protected boolean dispatchOnEDT() {
        return false;
    }
}

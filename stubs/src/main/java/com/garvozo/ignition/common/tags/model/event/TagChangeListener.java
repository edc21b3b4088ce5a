// Stand-in for the host platform: told of the changes of the tags it subscribed to.
package com.garvozo.ignition.common.tags.model.event;

import java.util.EventListener;

public interface TagChangeListener extends EventListener {
    void tagChanged(TagChangeEvent e) throws InvalidListenerException;
}

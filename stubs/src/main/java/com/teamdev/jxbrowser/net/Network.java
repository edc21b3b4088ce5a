// Stand-in for JxBrowser: the engine's network callbacks.
package com.teamdev.jxbrowser.net;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Only holds callbacks; unlike JxBrowser, nothing here invokes them.
 */
public class Network {
    private final Map<Class<?>, Object> callbacks = new HashMap<>();

    public <C> void set(Class<C> callbackType, C callback) {
        callbacks.put(callbackType, callback);
    }

    public <C> Optional<C> callback(Class<C> callbackType) {
        return Optional.ofNullable(callbackType.cast(callbacks.get(callbackType)));
    }
}

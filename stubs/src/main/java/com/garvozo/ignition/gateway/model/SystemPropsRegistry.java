// Stand-in for the host platform: the registry of the system props that modules declare, which
// the gateway lists with their values.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.SystemProp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemPropsRegistry {
    private static final Map<String, SystemProp<?>> PROPS = new ConcurrentHashMap<>();

    private SystemPropsRegistry() {
    }

    public static void add(Collection<? extends SystemProp<?>> props) {
        props.forEach(p -> PROPS.put(p.getName(), p));
    }

    public static List<SystemProp<?>> getAll() {
        return List.copyOf(PROPS.values());
    }
}

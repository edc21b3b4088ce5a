// Stand-in for the host platform: the state of a resource collection as a client holds it: its
// name and a checksum per resource path.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Snapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, Long> signatures;

    public Snapshot(String name, Map<String, Long> signatures) {
        this.name = name;
        this.signatures = Collections.unmodifiableMap(new LinkedHashMap<>(signatures));
    }

    public String getName() {
        return name;
    }

    public Map<String, Long> getSignatures() {
        return signatures;
    }
}

// Stand-in for the host platform: the details of a module's licence (edition, client count, ...),
// by key.
package com.garvozo.ignition.common.licensing;

import java.io.Serializable;
import java.util.Map;

public class LicenseDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> details;

    public LicenseDetails(Map<String, String> details) {
        this.details = Map.copyOf(details);
    }

    /** The detail of the key, or null. */
    public String getLicenseDetail(String key) {
        return details.get(key);
    }
}

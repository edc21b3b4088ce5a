// Stand-in for the host platform: tells clients that a module's license state changed.
package com.garvozo.ignition.common.licensing;

import java.io.Serializable;

public class LicenseUpdatedMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String moduleId;
    private final LicenseState license;

    public LicenseUpdatedMessage(String moduleId, LicenseState license) {
        this.moduleId = moduleId;
        this.license = license;
    }

    public String getModuleId() {
        return moduleId;
    }

    public LicenseState getLicense() {
        return license;
    }
}

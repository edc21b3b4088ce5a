// Stand-in for the host platform: the id, name, version and licence state of an installed module.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;

public class ModuleInfo {
    private final String id;
    private final String name;
    private final String version;
    private volatile LicenseState licenseState;

    public ModuleInfo(String id, String name, String version, LicenseState licenseState) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.licenseState = licenseState;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(LicenseState licenseState) {
        this.licenseState = licenseState;
    }
}

// Stand-in for the host platform: the id, name, version and licence state of an installed module,
// and the scopes it has parts in (1 gateway, 2 designer, 4 client; gateway alone unless set).
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;

public class ModuleInfo {
    private final String id;
    private final String name;
    private final String version;
    private volatile LicenseState licenseState;
    private volatile int scopes = 1;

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

    public int getScopes() {
        return scopes;
    }

    public ModuleInfo setScopes(int scopes) {
        this.scopes = scopes;
        return this;
    }
}

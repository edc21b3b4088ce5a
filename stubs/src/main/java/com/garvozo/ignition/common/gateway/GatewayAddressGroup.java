// Stand-in for the host platform: the addresses of the master and backup gateways of a redundant pair.
package com.garvozo.ignition.common.gateway;

import java.util.List;

public class GatewayAddressGroup {
    private final List<HttpURL> masterAddresses;
    private final List<HttpURL> backupAddresses;

    public GatewayAddressGroup(List<HttpURL> masterAddresses, List<HttpURL> backupAddresses) {
        this.masterAddresses = List.copyOf(masterAddresses);
        this.backupAddresses = List.copyOf(backupAddresses);
    }

    public List<HttpURL> getMasterAddresses() {
        return masterAddresses;
    }

    public List<HttpURL> getBackupAddresses() {
        return backupAddresses;
    }
}

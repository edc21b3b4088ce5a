// Stand-in for the host platform: the base of a module's gateway hook, which the gateway sets up,
// starts and shuts down, and asks for the module's routes, RPC implementation and config types.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;

import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    /** The folder of the module's jar whose files the gateway serves under /res/{alias}. */
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    /** The alias under which the module's resources and routes are mounted (else its id). */
    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    /** Adds the module's routes to its route group, which the gateway mounts under /data/{alias}. */
    public void mountRouteHandlers(RouteGroup routes) {
    }

    public void notifyLicenseStateChanged(LicenseState licenseState) {
    }

    /** The object that answers the RPC calls of the module's clients. */
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.empty();
    }

    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }

    /** The config types (user source types, ...) that the module adds. */
    public List<ExtensionPoint<?>> getExtensionPoints() {
        return List.of();
    }
}

// Stand-in for the host platform: what a module hook reaches of the gateway: its managers and
// registries.
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.status.EntityManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.util.UUID;

public interface GatewayContext extends CommonContext {
    ModuleManager getModuleManager();

    WebResourceManager getWebResourceManager();

    RedundancyManager getRedundancyManager();

    TelemetryManager getTelemetryManager();

    SystemManager getSystemManager();

    GatewayNetworkManager getGatewayNetworkManager();

    ExecutionManager getExecutionManager();

    MetricRegistry getMetricRegistry();

    EntityManager getEntityManager();

    GatewaySessionManager getGatewaySessionManager();

    ProjectManager getProjectManager();

    SystemPropertiesManager getSystemPropertiesManager();

    UserSourceManager getUserSourceManager();

    SecurityZoneManager getSecurityZoneManager();

    AuditManager getAuditManager();

    /** A token that only processes on this machine can read; local clients send it back to prove it. */
    UUID getInstanceToken();
}

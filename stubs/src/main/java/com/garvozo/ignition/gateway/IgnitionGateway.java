// Stand-in for the host platform: the gateway itself, the context its modules run in: it makes and
// holds the managers (in memory; projects read from a folder, transient module data under a data
// folder). The gateway made last is the one get() answers.
package com.garvozo.ignition.gateway;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.authentication.UserSourceManagerImpl;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localization.LocalizationManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.SystemManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.model.TelemetryManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.status.EntityManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.ignition.gateway.web.WebServerConfig;
import com.garvozo.ignition.gateway.web.WebServerManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public class IgnitionGateway implements GatewayContext {
    private static volatile IgnitionGateway current;

    private final SystemManager systemManager;
    private final ModuleManager moduleManager = new ModuleManager();
    private final WebServerManager webServerManager = new WebServerManager(new WebServerConfig(null, 0, 0, false));
    private final WebResourceManager webResourceManager = new WebResourceManager(webServerManager);
    private final GatewaySessionManagerImpl sessionManager = new GatewaySessionManagerImpl();
    private final RedundancyManager redundancyManager;
    private final TelemetryManager telemetryManager = new TelemetryManager();
    private final GatewayNetworkManager networkManager;
    private final BasicExecutionEngine executionManager = new BasicExecutionEngine("gateway-exec");
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final EntityManager entityManager = new EntityManager();
    private final ProjectManager projectManager;
    private final SystemPropertiesManager systemPropertiesManager = new SystemPropertiesManager();
    private final UserSourceManagerImpl userSourceManager = new UserSourceManagerImpl();
    private final SecurityZoneManager securityZoneManager = new SecurityZoneManager();
    private final AuditManager auditManager = new AuditManager();
    private final LocalizationManager localizationManager = new LocalizationManager();
    private final UUID instanceToken;

    /**
     * @param dataDir the gateway's data folder (created if needed)
     * @param projectsDir the folder of the projects, or null
     * @param systemName the gateway's name on the gateway network
     */
    public IgnitionGateway(Path dataDir, Path projectsDir, String systemName) {
        this.systemManager = new SystemManager(dataDir);
        this.projectManager = new ProjectManager(projectsDir);
        this.networkManager = new GatewayNetworkManager(systemName);
        this.redundancyManager = new RedundancyManager(this::ownAddresses, sessionManager);
        this.instanceToken = readInstanceToken(dataDir);
        current = this;
    }

    /** The running gateway (the one made last), or null. */
    public static IgnitionGateway get() {
        return current;
    }

    /** Stops the gateway's threads (a task still running, such as a module's setup of its files, ends first); get() no longer answers it. */
    public void shutdown() {
        executionManager.shutdown();
        try {
            executionManager.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (current == this) {
            current = null;
        }
    }

    /**
     * The token is kept in the data folder (the gateway's home, as a local client's check reads it:
     * .context.tmp, its 16 bytes), where only processes of this machine read it.
     */
    private static UUID readInstanceToken(Path dataDir) {
        Path file = dataDir.resolve(".context.tmp");
        try {
            if (Files.isRegularFile(file)) {
                return TypeUtilities.toUUID(Files.readAllBytes(file));
            }
            Files.createDirectories(dataDir);
            UUID token = UUID.randomUUID();
            Files.write(file, ByteBuffer.allocate(16).putLong(token.getMostSignificantBits()).putLong(token.getLeastSignificantBits()).array());
            return token;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read or write " + file, e);
        }
    }

    private List<HttpURL> ownAddresses() {
        WebServerConfig c = webServerManager.getConfig();
        if (c == null || c.getPublicAddress() == null) {
            return List.of();
        }
        return List.of(new HttpURL(c.getPublicAddress(), c.getHttpPort(), c.getHttpsPort(), c.getHttpPort() <= 0));
    }

    @Override
    public XMLDeserializer createDeserializer() {
        XMLDeserializer d = new XMLDeserializer();
        d.getClassNameMap().addDefaults();
        return d;
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    @Override
    public TelemetryManager getTelemetryManager() {
        return telemetryManager;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    @Override
    public GatewayNetworkManager getGatewayNetworkManager() {
        return networkManager;
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    public GatewaySessionManagerImpl getGatewaySessionManager() {
        return sessionManager;
    }

    @Override
    public ProjectManager getProjectManager() {
        return projectManager;
    }

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return systemPropertiesManager;
    }

    @Override
    public UserSourceManagerImpl getUserSourceManager() {
        return userSourceManager;
    }

    @Override
    public SecurityZoneManager getSecurityZoneManager() {
        return securityZoneManager;
    }

    @Override
    public AuditManager getAuditManager() {
        return auditManager;
    }

    public LocalizationManager getLocalizationManager() {
        return localizationManager;
    }

    @Override
    public UUID getInstanceToken() {
        return instanceToken;
    }
}

/*
 * Plugs the Vision client specifics into the generic redundant auth token manager for
 * project-scoped token records: a metric type name, a copy builder for records, per-project
 * timeout settings and the project name as extra digest input. Timeouts are not fixed for the
 * manager; each call resolves the record's project through the gateway project manager and reads
 * its login properties. Instances are only created through the nested Builder, whose build hook
 * passes the collected context, config, record store and restore flag to the protected
 * constructor.
 */
package com.garvozo.factorypmi.gateway.auth.token;

import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecordStore;
import com.garvozo.ignition.gateway.auth.token.ImmutableTimeoutSettings;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.RedundantAuthTokenManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.NoSuchElementException;

public class VisionClientAuthTokenManager extends RedundantAuthTokenManager<ProjectAuthTokenRecord, ProjectAuthTokenRecord.Builder> {

    protected VisionClientAuthTokenManager(
        AuthTokenManager.Context context,
        AuthTokenManager.Config config,
        AuthTokenRecordStore<ProjectAuthTokenRecord> authTokenRecordStore,
        boolean restore) {

        super(context, config, authTokenRecordStore, restore);
    }


    /**
     * Fixed type label handed to the base class through its metric-name hook.
     */
    @Override
    protected String getTypeMetricName() {
        return "vision";
    }


    @Override
    protected ProjectAuthTokenRecord.Builder builder(ProjectAuthTokenRecord authTokenRecord) {
        return ProjectAuthTokenRecord.builder(authTokenRecord);
    }


    @Override
    protected AuthTokenManager.TimeoutSettings getTimeoutSettings(ProjectAuthTokenRecord authTokenRecord) {
        // The project is looked up by the record's project name on every call, so a record naming
        // a project that no longer exists makes this throw NoSuchElementException instead of
        // falling back to defaults.
        AuthTokenManager.Context context = getContext();
        GatewayContext gatewayContext = context.getGatewayContext();
        String projectName = authTokenRecord.getProject();
        RuntimeResourceCollection project = gatewayContext.getProjectManager()
            .find(projectName)
            .orElseThrow(() -> new NoSuchElementException("Project '%s' does not exist".formatted(projectName)));

        LoggerEx log = context.getLog();
        LoginProps loginProps = LoginProps.fromProjectResource(gatewayContext, project, log);

        // Both values come straight from the project's login properties and are passed as
        // inactivity timeout first, then time-to-live.
        long authTokenInactivityTimeout = loginProps.getAuthTokenInactivityTimeout();
        long authTokenTimeToLive = loginProps.getAuthTokenTimeToLive();

        return new ImmutableTimeoutSettings(authTokenInactivityTimeout, authTokenTimeToLive);
    }


    @Override
    @SuppressWarnings("DuplicatedCode")
    protected void customizeDigest(DigestBuilder digestBuilder, ProjectAuthTokenRecord authTokenRecord) {
        // The project name goes in before the base class contributions, so records that differ
        // only in project feed different input into the digest.
        digestBuilder.update(authTokenRecord.getProject());

        super.customizeDigest(digestBuilder, authTokenRecord);
    }


    public static Builder builder() {
        return new Builder();
    }


    public static class Builder
        extends RedundantAuthTokenManager.Builder<
        ProjectAuthTokenRecord,
        ProjectAuthTokenRecord.Builder,
        VisionClientAuthTokenManager,
        Builder> {

        /**
         * Private so that the static builder() method is the only way to obtain a Builder.
         */
        private Builder() {}


        @Override
        protected Builder doGetThis() {
            return this;
        }


        @Override
        protected VisionClientAuthTokenManager build(
            AuthTokenManager.Context context,
            AuthTokenManager.Config config,
            AuthTokenRecordStore<ProjectAuthTokenRecord> authTokenRecordStore,
            boolean restore) {

            return new VisionClientAuthTokenManager(context, config, authTokenRecordStore, restore);
        }
    }
}

/*
 * Receives fallback cache updates from other gateways and stores each authenticated user, with its
 * password hash and authentication time, in a SQLite file under the Vision module's transient
 * directory. The constructor creates that directory and the database handle, and it schedules
 * table creation as a one-off task on the execution manager. receive writes a row only when client
 * fallback is enabled and a fallback project name is set; otherwise it drops the message with a
 * debug log. Each write opens its own connection, and database errors are logged rather than
 * passed back to the sender.
 */
package com.garvozo.vision.gan;

import com.garvozo.factorypmi.gateway.auth.FallbackCacheUpdateMessage;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.util.sqlite.SqliteInstance;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.vision.auth.FallbackCacheMeta;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Intent used to notify local gateways to update the client fallback cache,
 * so that clients can log in even if they don't have the user cached already.
 */
@IntentInfo(
    system = "Vision",
    task = "Update Fallback Cache",
    description = "Notifies local gateways to update the client fallback cache")
public class FallbackCacheUpdateIntent implements Intent<FallbackCacheUpdateMessage, Void> {
    public static final String NAME = "vision-fallback-cache-update";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("Vision.FallbackCacheUpdate");

    private final GatewayContext context;
    private final SqliteInstance sqliteInstance;
    /**
     * The registered adapters let a whole AuthenticatedUser, including its schedule adjustments
     * and contact info, be stored as one JSON string. HTML escaping is off, so characters such as
     * < and & are written literally.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(ScheduleAdjustment.class, new ScheduleAdjustment.GsonAdapter())
        .registerTypeAdapter(ContactInfo.class, new ContactInfo.GsonAdapter())
        .registerTypeAdapter(User.class, new User.GsonAdapter())
        .registerTypeAdapter(AuthenticatedUser.class, new AuthenticatedUser.GsonAdapter())
        .disableHtmlEscaping()
        .create();

    public FallbackCacheUpdateIntent(GatewayContext context) throws IOException {
        this.context = context;

        // Initialize the local cache DB
        Path moduleTransientDir = context.getSystemManager().getModuleTransientDir("com.garvozo.vision");
        // createDirectories succeeds when the directory already exists, so a later construction
        // reuses the same cache file.
        Files.createDirectories(moduleTransientDir);
        Path cachePath = moduleTransientDir.resolve("cache.idb");
        sqliteInstance = new SqliteInstance(cachePath);

        // Table creation runs once on the execution manager instead of inline; a failure is only
        // logged and does not stop the intent from being constructed.
        context.getExecutionManager().executeOnce(() -> {
            try {
                FallbackCacheMeta.initializeTable(sqliteInstance::getConnection);
            } catch (SQLException sqle) {
                LOG.error("Error initializing fallback cache table", sqle);
            }
        });
    }

    public String getName() {
        return NAME;
    }

    /**
     * Always returns null; the Void result carries nothing back to the sending server.
     */
    @Override
    public Void receive(ServerId sourceServerAddr, FallbackCacheUpdateMessage message)
        throws Exception {

        LOG.debugf("Received fallback user cache update, username=%s", message.user().get(User.Username));

        // Comparing against Boolean.TRUE treats a null or unset property value as disabled.
        boolean enabled = Boolean.TRUE.equals(
            context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.ClientFallbackEnabled));

        if (!enabled) {
            LOG.debug("Ignoring fallback user cache message: client fallback not enabled.");
            return null;
        }

        // Only the presence of a project name matters here; its value is not used further.
        String projectName = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.FallbackProjectName);
        if (projectName == null) {
            LOG.debug("Ignoring fallback user cache message: no local client fallback project configured.");
            return null;
        }

        // Write the authenticated user to the local cache db, under the lower-cased name that
        // FallbackCacheUserSource.authenticate looks it up by
        String username = message.user().getUsername().toLowerCase();
        // The explicit AuthenticatedUser type selects the adapter registered for that type,
        // instead of one chosen from the runtime class.
        String serializedUser = gson.toJson(message.user(), AuthenticatedUser.class);
        String passwordHash = message.hashedPass();
        // Authentication time in epoch milliseconds, stored alongside the user.
        long timestamp = message.user().getAuthenticationTimestamp().getTime();

        FallbackCacheMeta.FallbackCacheRow row = new FallbackCacheMeta.FallbackCacheRow(username, serializedUser, passwordHash, timestamp);

        // INSERT OR REPLACE removes any existing row that conflicts on a unique or primary key
        // before inserting, so a repeated update for a user overwrites it instead of failing.
        try (
            Connection conn = sqliteInstance.getConnection();
            PreparedStatement statement = conn.prepareStatement("""
                INSERT OR
                REPLACE INTO cache (username, user_json, hashed_password, timestamp)
                VALUES (?, ?, ?, ?)
                """)) {
            // The row was built with username, serialized user, hash and timestamp in the same
            // order as the column list in the SQL.
            row.toRow(statement);
            statement.execute();
        } catch (SQLException e) {
            // The failure is logged and swallowed, so the sending gateway is never told that the
            // cache write failed.
            LOG.warn("Unable to add entry to local fallback user cache.", e);
        }

        return null;
    }
}

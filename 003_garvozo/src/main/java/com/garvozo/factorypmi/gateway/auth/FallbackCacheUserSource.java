/*
 * Implements a user source that authenticates users against a local SQLite cache of users and
 * password hashes. Only entries whose timestamp lies within the retention window are used. The
 * constructor opens the cache file in the module's transient directory and schedules table
 * creation on the executor. authenticate, getUsers and getRoles all read the same cache table.
 * Each row's stored user JSON is rebuilt by copyUser into a BasicUser owned by this profile.
 */
package com.garvozo.factorypmi.gateway.auth;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.util.sqlite.SqliteInstance;
import com.garvozo.vision.auth.FallbackCacheMeta;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;

public class FallbackCacheUserSource extends AbstractUserSourceProfile {
    private final LoggerEx log = LoggerEx.newBuilder().build("Vision.FallbackCacheUserSource");
    /**
     * Always at least 1, enforced in the constructor.
     */
    private final int retentionDays;
    private final SqliteInstance sqliteInstance;

    /**
     * Gson with adapters for the user, schedule and contact types, needed to rebuild an
     * AuthenticatedUser from user_json.
     */
    private final Gson gson =
        new GsonBuilder().registerTypeAdapter(User.class, new User.GsonAdapter())
            .registerTypeAdapter(AuthenticatedUser.class, new AuthenticatedUser.GsonAdapter())
            .registerTypeAdapter(
                ScheduleAdjustment.class,
                new ScheduleAdjustment.GsonAdapter()
            )
            .registerTypeAdapter(
                ContactInfo.class,
                new ContactInfo.GsonAdapter()
            )
            .create();

    public FallbackCacheUserSource(
        UserSourceProfileKernel delegate, int cacheRetentiondays) throws IOException {
        super(delegate);
        // A retention of 0 or less is raised to 1 day.
        retentionDays = Math.max(1, cacheRetentiondays);
        Path moduleTransientDir = getContext()
            .getSystemManager()
            .getModuleTransientDir("com.garvozo.vision");
        // The directory must exist before SqliteInstance opens cache.idb inside it.
        Files.createDirectories(moduleTransientDir);
        Path cachePath = moduleTransientDir.resolve("cache.idb");
        sqliteInstance = new SqliteInstance(cachePath);
        // Table creation runs on the executor rather than in the constructor. An SQLException is
        // only logged, so construction still succeeds.
        delegate.getContext().getExecutionManager().executeOnce(() -> {
            try {
                FallbackCacheMeta.initializeTable(sqliteInstance::getConnection);
            } catch (SQLException sqle) {
                log.error("Error initializing fallback cache table", sqle);
            }
        });
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge rawChallenge) throws Exception {
        // Only SimpleAuthChallenge is supported; any other challenge type throws. The username is
        // lower-cased before the lockout check and the lookup.
        if (rawChallenge instanceof SimpleAuthChallenge challenge) {
            var username = challenge.username().toLowerCase();
            // Locked-out users are refused before the cache is queried, so no further failed
            // attempts are recorded for them.
            if (isLockedOut(username)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is locked out", username));
                return null;
            }
            FallbackCacheMeta.FallbackCacheRow userEntry = sqliteInstance.queryOne(conn -> {
                        PreparedStatement statement = conn.prepareStatement("""
                            SELECT username, user_json, hashed_password, timestamp
                            FROM cache
                            WHERE username = ?
                              AND timestamp >= ?
                            """);
                        statement.setObject(1, username);
                        // Rows older than now minus retentionDays are ignored. Example: with 15
                        // days, an entry last written 16 days ago yields null.
                        var retentionLimit = Instant.now()
                            .minus(Duration.of(retentionDays, ChronoUnit.DAYS))
                            .toEpochMilli();
                        statement.setObject(2, retentionLimit);
                        return statement;
                    },
                    FallbackCacheMeta.FallbackCacheRow::fromRow
                );
            if (userEntry == null) {
                log.debugf("No cache entry found for user \"%s\"", username);
                return null;
            }
            String hashedPassword = userEntry.hashedPassword();
            if (SecurityUtils.sha256PasswordSaltVerify(
                challenge.password(),
                hashedPassword
            )
            ) {
                BasicUser userCopy = copyUser(userEntry, username);
                // Success returns a fresh user stamped with the current time.
                return new BasicAuthenticatedUser(userCopy, new Date());
            } else {
                // notifyFailedAttempt returns true when this failure locks the user out; only then
                // is the lockout logged, at most once per minute.
                if (notifyFailedAttempt(username)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                        String.format("User '%s' is now locked out", username)
                    );
                }
                return null;
            }
        } else {
            throw new Exception(
                "Local fallback cache user source only supports username and password based authentication.");
        }
    }

    @Override
    public @NonNull Collection<User> getUsers() throws Exception {
        // The cutoff is computed once, before the query, in the same way as in authenticate.
        var retentionLimit = Instant.now()
            .minus(Duration.of(retentionDays, ChronoUnit.DAYS))
            .toEpochMilli();
        // Rows come back ordered by username, and each is rebuilt through copyUser into an
        // unmodifiable list.
        return sqliteInstance.query(conn -> {
                PreparedStatement statement = conn.prepareStatement("""
                    SELECT username, user_json, hashed_password, timestamp
                    FROM cache
                    WHERE timestamp >= ?
                    ORDER BY username
                    """);
                statement.setObject(1, retentionLimit);
                return statement;
                },
            FallbackCacheMeta.FallbackCacheRow::fromRow
        ).stream()
            .<User>map(u -> copyUser(u, u.username()))
            .toList();
    }

    @Override
    public @NonNull Collection<Role> getRoles() throws Exception {
        // Role names from every retained user become BasicRoles under this profile's name,
        // collected into a Set.
        return getUsers().stream()
            .flatMap(user -> user.getRoles().stream())
            .map(roleName -> {
                BasicRole role = new BasicRole(getName(), roleName);
                role.setName(roleName);
                return role;
            })
            .collect(Collectors.toSet());
    }

    /**
     * Deserializes user_json and builds a BasicUser under this profile's name, keeping the stored
     * id, roles and contact info. It then copies the schedule adjustments and merges the rest of
     * the stored user into the copy.
     */
    private @NonNull BasicUser copyUser(FallbackCacheMeta.FallbackCacheRow entry, String username) {
        String jsonUser = entry.userJson();
        AuthenticatedUser deserializedUser = gson.fromJson(
            jsonUser,
            AuthenticatedUser.class
        );
        BasicUser copy = new BasicUser(
            getName(),
            deserializedUser.getId(),
            deserializedUser.getRoles(),
            deserializedUser.getContactInfo()
        );
        copy.setScheduleAdjustments(deserializedUser.getScheduleAdjustments());
        copy.merge(deserializedUser);
        return copy;
    }
}

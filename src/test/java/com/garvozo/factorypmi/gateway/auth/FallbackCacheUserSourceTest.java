/*
 * Tests a cached user source on a fallback gateway that is filled by logins a primary gateway
 * forwards to it. The helper connects the two gateways' network managers and invokes the primary's
 * "notifyFallbackLogin" RPC with a user and a salted password hash. It then creates the cache
 * profile on the fallback, waiting on the fallback's queued tasks after connecting and after
 * creating so that queued work has run before any assertion. Whether anything is cached depends on
 * the fallback's client-fallback-enabled and fallback-project properties, which the tests set
 * before or between logins.
 */
package com.garvozo.factorypmi.gateway.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client's login on the primary gateway is posted to the fallback gateway, whose cache then answers logins. */
class FallbackCacheUserSourceTest {
    @TempDir
    Path dir;

    /**
     * Builds an authenticated user in the "default" profile with the single role Operator and a
     * first name, so the cache tests can read those fields back from the cached copy.
     */
    private static AuthenticatedUser alice() {
        BasicUser user = new BasicUser("default", "alice", List.of("Operator"));
        user.set(User.Username, "alice");
        user.set(User.FirstName, "Alice");
        return new BasicAuthenticatedUser(user, new Date());
    }

    /** Logs alice in on the primary, which notifies the fallback; the fallback's cache user source. */
    private FallbackCacheUserSource loginOnPrimary(GatewayHarness primary, GatewayHarness fallback) throws Exception {
        // Connecting queues work on the fallback, and the wait that follows lets that work finish
        // before the notification is sent.
        primary.gateway.getGatewayNetworkManager().connect(fallback.gateway.getGatewayNetworkManager());
        fallback.awaitQueuedTasks();
        // "fallback" names the target gateway; the password is passed as the salted SHA-256 value
        // from SecurityUtils, not as plain text.
        primary.hook.getRpcImplementation().orElseThrow().invoke(primary.gateway,
            primary.gateway.getGatewaySessionManager().createSession(), "com.garvozo.vision",
            "notifyFallbackLogin", "fallback", alice(), SecurityUtils.sha256PasswordSalt("secret"));
        // Each call creates a new profile; the second test keeps using the cache from its first
        // call and still sees the later login.
        FallbackCacheUserSource source = (FallbackCacheUserSource) fallback.gateway.getUserSourceManager()
            .createProfile(fallback.gateway, "FALLBK_CACHE", "cache", new FallbackCacheUserSourcePropertiesResource(null));
        fallback.awaitQueuedTasks();
        return source;
    }

    @Test
    void answersALoginFromItsCacheAndRefusesAWrongPassword() throws Exception {
        try (GatewayHarness primary = GatewayHarness.startUnserved(dir.resolve("a"), "primary");
             GatewayHarness fallback = GatewayHarness.startUnserved(dir.resolve("b"), "fallback")) {
            fallback.gateway.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.ClientFallbackEnabled, true);
            fallback.gateway.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.FallbackProjectName, "Alpha");
            FallbackCacheUserSource cache = loginOnPrimary(primary, fallback);

            // The challenge spells the name in upper case and still succeeds, so the cache matches
            // usernames regardless of case; the returned user carries the cache's profile name
            // "cache", not "default".
            AuthenticatedUser user = cache.authenticate(new SimpleAuthChallenge("ALICE", "secret"));
            assertNotNull(user);
            assertEquals("cache", user.getProfileName());
            assertEquals("Alice", user.get(User.FirstName));
            assertEquals(List.of("Operator"), List.copyOf(user.getRoles()));
            // The roles of cached users are also reported as roles of the source itself.
            assertEquals(List.of("Operator"), cache.getRoles().stream().map(r -> r.getName()).toList());

            assertNull(cache.authenticate(new SimpleAuthChallenge("alice", "wrong")));
            // A challenge with no username or password throws, unlike a wrong password, which
            // returns null.
            assertThrows(Exception.class, () -> cache.authenticate(new AuthChallenge()));
        }
    }

    @Test
    void cachesNothingWhileFallbackIsDisabledAndLocksOutAfterRepeatedFailures() throws Exception {
        try (GatewayHarness primary = GatewayHarness.startUnserved(dir.resolve("a"), "primary");
             GatewayHarness fallback = GatewayHarness.startUnserved(dir.resolve("b"), "fallback")) {
            FallbackCacheUserSource cache = loginOnPrimary(primary, fallback);
            // Fallback is still disabled, so the forwarded login was not cached and even the right
            // password fails.
            assertNull(cache.authenticate(new SimpleAuthChallenge("alice", "secret")));

            fallback.gateway.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.ClientFallbackEnabled, true);
            fallback.gateway.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.FallbackProjectName, "Alpha");
            // Repeated after enabling fallback; the cache from the first call now holds alice
            // once.
            loginOnPrimary(primary, fallback);
            assertEquals(1, cache.getUsers().size());
            // Five wrong passwords in a row lock the user out, so the correct password after them
            // also returns null.
            for (int i = 0; i < 5; i++) {
                assertNull(cache.authenticate(new SimpleAuthChallenge("alice", "wrong")));
            }
            assertNull(cache.authenticate(new SimpleAuthChallenge("alice", "secret")));
        }
    }
}

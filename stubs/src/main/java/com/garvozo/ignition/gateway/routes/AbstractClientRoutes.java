// Stand-in for the host platform: the base of a module's client routes: login flows (answers and
// failures), auth tokens, audit, and the users a client session logs in with.
package com.garvozo.ignition.gateway.routes;

import com.garvozo.ignition.common.auth.messages.LoginResult;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.auth.web.WebAuthResponseHandler;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.google.common.collect.ImmutableSet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public abstract class AbstractClientRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Gson AUTH_GSON = new GsonBuilder()
        .registerTypeAdapter(User.class, new User.GsonAdapter())
        .registerTypeAdapter(AuthenticatedUser.class, new AuthenticatedUser.GsonAdapter())
        .registerTypeAdapter(ContactInfo.class, new ContactInfo.GsonAdapter())
        .registerTypeAdapter(ScheduleAdjustment.class, new ScheduleAdjustment.GsonAdapter())
        .create();

    public abstract void mount(RouteGroup routes);

    /** The application scope of the clients (4 client, 2 designer). */
    protected abstract int getScope();

    protected abstract LoggerEx getLogger();

    /** A failed login attempt, as the client is told of it. */
    public record LoginFailure(int code, String message) {
    }

    /** The attempt's answer, or a LoginFailure for the GatewayFunctionException it threw. */
    protected RouteHandler wrapLoginAttempt(RouteHandler attempt) {
        return (request, response) -> {
            try {
                return attempt.handle(request, response);
            } catch (GatewayFunctionException e) {
                getLogger().debug("Login attempt failed: " + e.getCode() + " " + e.getMessage());
                return new LoginFailure(e.getCode(), e.getMessage());
            }
        };
    }

    /**
     * A login attempt's answer as JSON: {"success": true, "user", "sessionId", "authToken"} for a
     * LoginResult, {"success": true, "redirect"} for a URI to go on at, {"success": false, "code",
     * "message"} for a failure.
     */
    public static String renderAuthAttempt(Object attempt) {
        JsonObject o = new JsonObject();
        if (attempt instanceof LoginResult r) {
            o.addProperty("success", true);
            o.add("user", AUTH_GSON.toJsonTree(r.getUser(), AuthenticatedUser.class));
            o.addProperty("sessionId", r.getSessionId());
            o.addProperty("authToken", r.getAuthToken());
        } else if (attempt instanceof URI uri) {
            o.addProperty("success", true);
            o.addProperty("redirect", uri.toString());
        } else if (attempt instanceof LoginFailure f) {
            o.addProperty("success", false);
            o.addProperty("code", f.code());
            o.addProperty("message", f.message());
        } else {
            throw new IllegalArgumentException("Not a login attempt: " + attempt);
        }
        return AUTH_GSON.toJson(o);
    }

    /** Whether a client of the build can't work with a gateway of the other build. */
    protected static boolean incompatible(int clientBuildNumber, int gatewayBuildNumber) {
        return clientBuildNumber != gatewayBuildNumber;
    }

    /** Throws unless the project's strategy is the one the login route is for. */
    protected void checkAuthenticationStrategy(AuthenticationStrategy expected, AuthenticationStrategy actual)
        throws GatewayFunctionException {
        if (expected != actual) {
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                String.format("The project uses %s authentication, not %s.", actual, expected));
        }
    }

    /** Throws a failed login unless the request is in the same security zones as when the token was issued. */
    protected void checkSecurityZones(ImmutableSet<String> currentSecurityZones, ImmutableSet<String> previousSecurityZones)
        throws GatewayFunctionException {
        if (!currentSecurityZones.equals(previousSecurityZones)) {
            getLogger().debugf("Security zones changed from %s to %s", previousSecurityZones, currentSecurityZones);
            throw loginFailed();
        }
    }

    /** Writes the action to the gateway's audit log. */
    protected void audit(GatewayContext context, String project, String action, String actor, String actorHost, AuditStatus status) {
        context.getAuditManager().audit(new AuditManager.AuditRecord(Instant.now(), action, project, actor, actorHost, status));
    }

    /** The exception of a failed login, which tells the client nothing more. */
    protected GatewayFunctionException loginFailed() {
        return new GatewayFunctionException(HttpServletResponse.SC_FOUND, "Login failed.");
    }

    /** A new random auth token (32 bytes). */
    protected byte[] createAuthToken() {
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        return token;
    }

    protected String encodeAuthToken(byte[] authToken) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(authToken);
    }

    /** @throws IllegalArgumentException for text that is no encoded token */
    protected byte[] decodeAuthToken(String encodedAuthToken) {
        return Base64.getUrlDecoder().decode(encodedAuthToken.trim());
    }

    /** A user that logged in with a user source. */
    public static class ClassicUser implements ClientReqSession.User {
        private final AuthenticatedUser user;

        public ClassicUser(AuthenticatedUser user) {
            this.user = user;
        }

        @Override
        public Optional<AuthenticatedUser> getUser() {
            return Optional.of(user);
        }

        @Override
        public String getUserName() {
            return user.getUsername();
        }
    }

    /** A user that logged in at an identity provider (or a cancelled login). */
    public record IdpUser(WebAuthUserContext webAuthUserContext, boolean cancelled) implements ClientReqSession.User {
        /** The provider's user as an authenticated user of the provider's name. */
        @Override
        public Optional<AuthenticatedUser> getUser() {
            Optional<WebAuthUser> wu = webAuthUserContext == null ? Optional.empty() : webAuthUserContext.getUser();
            return wu.map(u -> {
                BasicUser user = new BasicUser(webAuthUserContext.getIdp().orElse(null), u.getUserName(), u.getRoles());
                user.set(User.Username, u.getUserName());
                return new BasicAuthenticatedUser(user, new Date());
            });
        }

        @Override
        public String getUserName() {
            return webAuthUserContext == null ? null : webAuthUserContext.getUser().map(WebAuthUser::getUserName).orElse(null);
        }

        /** The security zones the login was made from. */
        public Collection<String> getSecurityZones() {
            return webAuthUserContext == null ? List.of() : webAuthUserContext.getSecurityZones();
        }
    }

    /**
     * Takes the outcome of a client's identity provider login: stores it (an IdpUser, with the
     * security zones of the request) in the HTTP session, where the finish route reads it.
     */
    protected abstract static class LogInResponseHandler implements WebAuthResponseHandler {
        private final AbstractClientRoutes routes;
        private final URI returnTo;

        protected LogInResponseHandler(AbstractClientRoutes routes, URI returnTo) {
            this.routes = routes;
            this.returnTo = returnTo;
        }

        protected abstract AuthenticationStrategy getAuthenticationStrategy(GatewayContext context) throws GatewayFunctionException;

        protected abstract String getSessionAttributeName();

        @Override
        public Optional<String> getIdentityProvider(RequestContext requestContext) {
            return Optional.empty();
        }

        protected IdentityTraits.Builder createIdentityTraitsBuilder(RequestContext requestContext) {
            HttpServletRequest request = requestContext.getRequest();
            return IdentityTraits.newBuilder()
                .ipAddress(request.getRemoteAddr())
                .isSecure(request.isSecure())
                .isDirect(true);
        }

        @Override
        public URI onLoginResponse(RequestContext requestContext, WebAuthUserContext userContext) throws Exception {
            HttpSession session = requestContext.getRequest().getSession(true);
            if (userContext == null) {
                session.setAttribute(getSessionAttributeName(), new IdpUser(null, true));
                return returnTo;
            }
            AuthenticationStrategy strategy = getAuthenticationStrategy(requestContext.getGatewayContext());
            routes.checkAuthenticationStrategy(AuthenticationStrategy.IDENTITY_PROVIDER, strategy);
            List<String> zones = requestContext.getGatewayContext().getSecurityZoneManager()
                .getZonesFor(createIdentityTraitsBuilder(requestContext).build());
            WebAuthUserContext withZones = new WebAuthUserContext(userContext.getIdp().orElse(null),
                userContext.getUser().orElse(null), userContext.getSecurityLevels(), zones);
            session.setAttribute(getSessionAttributeName(), new IdpUser(withZones, false));
            return returnTo;
        }
    }
}

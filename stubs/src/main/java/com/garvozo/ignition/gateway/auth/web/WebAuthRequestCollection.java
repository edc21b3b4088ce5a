// Stand-in for the host platform: the pending identity provider logins of one browser session,
// each under a random state id; the gateway's identity provider endpoint completes them. The
// endpoint's address carries the session's id (;jsessionid=), so the page joins that session.
package com.garvozo.ignition.gateway.auth.web;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class WebAuthRequestCollection {
    /** The HTTP session attribute the collection is kept under. */
    public static final String SESSION_ATTRIBUTE = "web-auth-requests";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, LoginRequest> pending = new ConcurrentHashMap<>();
    private final String sessionId;

    private WebAuthRequestCollection(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The collection of the request's HTTP session, which is created if needed. */
    public static WebAuthRequestCollection getOrCreate(RequestContext requestContext, HttpServletResponse response) {
        HttpSession session = requestContext.getRequest().getSession(true);
        synchronized (WebAuthRequestCollection.class) {
            Object existing = session.getAttribute(SESSION_ATTRIBUTE);
            if (existing instanceof WebAuthRequestCollection c) {
                return c;
            }
            WebAuthRequestCollection c = new WebAuthRequestCollection(session.getId());
            session.setAttribute(SESSION_ATTRIBUTE, c);
            return c;
        }
    }

    public LoginRequestBuilder createLoginRequest() {
        return new LoginRequestBuilder();
    }

    public Optional<LoginRequest> getPending(String state) {
        return Optional.ofNullable(pending.get(state));
    }

    /**
     * Completes the pending login of the state with the provider's answer (null: cancelled).
     *
     * @return where to send the browser next
     */
    public URI complete(String state, RequestContext requestContext, WebAuthUserContext userContext) throws Exception {
        LoginRequest r = pending.remove(state);
        if (r == null) {
            throw new IllegalStateException("No pending login " + state);
        }
        return r.handler().onLoginResponse(requestContext, userContext);
    }

    public record LoginRequest(String state, String idp, String app, URI requestUri, WebAuthResponseHandler handler,
                               boolean nativeApp, boolean forceAuth) {
    }

    public final class LoginRequestBuilder {
        private String idp;
        private String app;
        private URI requestUri;
        private WebAuthResponseHandler handler;
        private boolean nativeApp;
        private boolean forceAuth;

        public LoginRequestBuilder setIdp(String idp) {
            this.idp = idp;
            return this;
        }

        public LoginRequestBuilder setApp(String app) {
            this.app = app;
            return this;
        }

        public LoginRequestBuilder setRequestUri(URI requestUri) {
            this.requestUri = requestUri;
            return this;
        }

        public LoginRequestBuilder setHandler(WebAuthResponseHandler handler) {
            this.handler = handler;
            return this;
        }

        public LoginRequestBuilder setNativeApp(boolean nativeApp) {
            this.nativeApp = nativeApp;
            return this;
        }

        public LoginRequestBuilder setForceAuth(boolean forceAuth) {
            this.forceAuth = forceAuth;
            return this;
        }

        /** Keeps the pending login; the URI of the gateway's page that starts it at the provider. */
        public URI build() {
            Objects.requireNonNull(idp, "idp");
            Objects.requireNonNull(requestUri, "requestUri");
            Objects.requireNonNull(handler, "handler");
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            String state = HexFormat.of().formatHex(b);
            pending.put(state, new LoginRequest(state, idp, app, requestUri, handler, nativeApp, forceAuth));
            String path = "/idp/" + URLEncoder.encode(idp, StandardCharsets.UTF_8) + "/login;jsessionid=" + sessionId + "?state=" + state
                + (app == null ? "" : "&app=" + URLEncoder.encode(app, StandardCharsets.UTF_8))
                + "&native=" + nativeApp + "&force=" + forceAuth;
            return requestUri.resolve(path);
        }
    }
}

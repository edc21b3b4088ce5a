// Stand-in for the host platform: told the outcome of a login at an identity provider.
package com.garvozo.ignition.gateway.auth.web;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import java.net.URI;
import java.util.Optional;

public interface WebAuthResponseHandler {
    /** The identity provider the login is meant for. */
    Optional<String> getIdentityProvider(RequestContext requestContext);

    /**
     * Takes the outcome of the login.
     *
     * @param userContext the user the provider answered for; null when the login was cancelled
     * @return where to send the browser next
     */
    URI onLoginResponse(RequestContext requestContext, WebAuthUserContext userContext) throws Exception;
}

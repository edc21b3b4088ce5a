// Stand-in for the host platform: a request to a route: the servlet request, the values of the
// route's path parameters, and the gateway.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

public class RequestContext {
    private final GatewayContext gatewayContext;
    private final HttpServletRequest request;
    private final Map<String, String> pathParameters;
    private String body;

    public RequestContext(GatewayContext gatewayContext, HttpServletRequest request, Map<String, String> pathParameters) {
        this.gatewayContext = gatewayContext;
        this.request = request;
        this.pathParameters = Map.copyOf(pathParameters);
    }

    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The path parameter of the name, else the query or form parameter, else null. */
    public String getParameter(String name) {
        String v = pathParameters.get(name);
        return v != null ? v : request.getParameter(name);
    }

    /** The request body as text (read once, then kept). */
    public synchronized String readBody() throws IOException {
        if (body == null) {
            try (BufferedReader reader = request.getReader()) {
                body = reader.lines().collect(Collectors.joining("\n"));
            }
        }
        return body;
    }

    /** The gateway user making the request, or null for an anonymous request. */
    public String getActor() {
        return request.getRemoteUser();
    }
}

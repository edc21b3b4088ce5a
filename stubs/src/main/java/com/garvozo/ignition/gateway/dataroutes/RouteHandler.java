// Stand-in for the host platform: answers a request to a route; what it returns goes to the route's
// renderer (null: the handler wrote the response itself, or there is nothing to write).
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface RouteHandler {
    Object handle(RequestContext request, HttpServletResponse response) throws Exception;
}

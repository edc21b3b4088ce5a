// Stand-in for the host platform: decides whether a request may reach a route.
package com.garvozo.ignition.gateway.dataroutes;

@FunctionalInterface
public interface AccessControlStrategy {
    /** Every request may reach the route. */
    AccessControlStrategy OPEN_ROUTE = request -> RouteAccess.GRANTED;

    RouteAccess canAccess(RequestContext request);
}

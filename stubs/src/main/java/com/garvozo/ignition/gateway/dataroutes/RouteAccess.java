// Stand-in for the host platform: an access control decision for one request.
package com.garvozo.ignition.gateway.dataroutes;

public enum RouteAccess {
    GRANTED,
    UNAUTHORIZED,
    FORBIDDEN
}

// Stand-in for the host platform: the HTTP methods a route answers.
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}

// Stand-in for the host platform: helpers for servlet requests.
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

public final class RequestUtils {
    private RequestUtils() {
    }

    /** The full URI the request was made to, with its query. */
    public static URI getRequestUri(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        String query = request.getQueryString();
        if (query != null) {
            url.append('?').append(query);
        }
        return URI.create(url.toString());
    }
}

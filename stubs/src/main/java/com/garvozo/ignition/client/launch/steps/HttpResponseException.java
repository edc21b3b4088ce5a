// Stand-in for the host platform: an HTTP request of a launch step answered with an error status.
package com.garvozo.ignition.client.launch.steps;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int responseCode;

    public HttpResponseException(int responseCode, String responseMessage) {
        super("HTTP " + responseCode + ": " + responseMessage);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

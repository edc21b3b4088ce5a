// Stand-in for the host platform: the address and ports under which clients reach the gateway.
package com.garvozo.ignition.gateway.web;

public class WebServerConfig {
    private final String publicAddress;
    private final int httpPort;
    private final int httpsPort;
    private final boolean autoDetectPublicAddress;

    /**
     * @param publicAddress the host name clients use; null when unknown
     * @param httpPort the http port, 0 when none
     * @param httpsPort the https port, 0 when none
     */
    public WebServerConfig(String publicAddress, int httpPort, int httpsPort, boolean autoDetectPublicAddress) {
        this.publicAddress = publicAddress;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.autoDetectPublicAddress = autoDetectPublicAddress;
    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    /** Whether clients should use the address they reached the gateway at, not the configured one. */
    public boolean isAutoDetectPublicAddress() {
        return autoDetectPublicAddress;
    }
}

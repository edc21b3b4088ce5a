// Stand-in for the host platform: http url (common.gateway).
package com.garvozo.ignition.common.gateway;

public class HttpURL {
    private final String address;
    private final int httpPort;
    private final int httpsPort;
    private final boolean ssl;

    /**
     * @param address the host name or IP address
     * @param httpPort the http port, 0 when none
     * @param httpsPort the https port, 0 when none
     * @param ssl whether https is the preferred scheme
     */
    public HttpURL(String address, int httpPort, int httpsPort, boolean ssl) {
        this.address = address;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.ssl = ssl;
    }

    public String getAddress() {
        return address;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getProtocol() {
        return ssl ? "https" : "http";
    }

    /** The base URL, with the https scheme and port when secure (and an https port is known). */
    public String toString(boolean secure) {
        boolean https = secure && httpsPort > 0 || httpPort <= 0;
        return (https ? "https" : "http") + "://" + address + ":" + (https ? httpsPort : httpPort);
    }

    /** The full base URL, scheme, host and port ("http://host:8088"). */
    public String toStringFull() {
        return toString(ssl);
    }

    @Override
    public String toString() {
        return toString(ssl);
    }
}

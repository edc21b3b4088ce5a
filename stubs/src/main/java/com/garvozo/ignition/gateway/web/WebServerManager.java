// Stand-in for the host platform: the gateway's web server settings.
package com.garvozo.ignition.gateway.web;

public class WebServerManager {
    private volatile WebServerConfig config;

    public WebServerManager(WebServerConfig config) {
        this.config = config;
    }

    public WebServerConfig getConfig() {
        return config;
    }

    public void setConfig(WebServerConfig config) {
        this.config = config;
    }
}

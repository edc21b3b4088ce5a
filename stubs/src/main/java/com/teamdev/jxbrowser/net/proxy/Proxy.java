// Stand-in for JxBrowser: the engine's proxy settings.
package com.teamdev.jxbrowser.net.proxy;

public class Proxy {
    private ProxyConfig config = DirectProxyConfig.newInstance();

    /**
     * Only stored here; no connection uses it, unlike JxBrowser.
     */
    public void config(ProxyConfig config) {
        this.config = config;
    }

    public ProxyConfig config() {
        return config;
    }
}

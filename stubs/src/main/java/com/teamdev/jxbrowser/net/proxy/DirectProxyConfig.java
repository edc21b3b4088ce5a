// Stand-in for JxBrowser: connect without a proxy.
package com.teamdev.jxbrowser.net.proxy;

public class DirectProxyConfig implements ProxyConfig {
    private DirectProxyConfig() {
    }

    public static DirectProxyConfig newInstance() {
        return new DirectProxyConfig();
    }
}

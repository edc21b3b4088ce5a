// Stand-in for JxBrowser: proxy rules and the hosts that bypass them.
package com.teamdev.jxbrowser.net.proxy;

public class CustomProxyConfig implements ProxyConfig {
    private final String proxyRules;
    private final String exceptions;

    private CustomProxyConfig(String proxyRules, String exceptions) {
        this.proxyRules = proxyRules;
        this.exceptions = exceptions;
    }

    public static CustomProxyConfig newInstance(String proxyRules) {
        return new CustomProxyConfig(proxyRules, "");
    }

    public static CustomProxyConfig newInstance(String proxyRules, String exceptions) {
        return new CustomProxyConfig(proxyRules, exceptions);
    }

    public String proxyRules() {
        return proxyRules;
    }

    public String exceptions() {
        return exceptions;
    }
}

// Stand-in for JxBrowser: a proxy configuration.
package com.teamdev.jxbrowser.net.proxy;

public interface ProxyConfig {
}

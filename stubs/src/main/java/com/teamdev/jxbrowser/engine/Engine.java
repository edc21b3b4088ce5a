// Stand-in for JxBrowser: the browser engine; creates browsers and holds the network and proxy settings.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.Closeable;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.proxy.Proxy;

import java.util.ArrayList;
import java.util.List;

public class Engine implements Closeable {
    private final Network network = new Network();
    private final Proxy proxy = new Proxy();
    private final List<Browser> browsers = new ArrayList<>();
    private boolean closed = false;

    public Browser newBrowser() {
        if (closed) {
            throw new IllegalStateException("Engine is closed");
        }
        Browser b = new Browser(this);
        browsers.add(b);
        return b;
    }

    public List<Browser> browsers() {
        return new ArrayList<>(browsers);
    }

    public Network network() {
        return network;
    }

    public Proxy proxy() {
        return proxy;
    }

    public void close() {
        closed = true;
        new ArrayList<>(browsers).forEach(Browser::close);
    }

    public boolean isClosed() {
        return closed;
    }
}

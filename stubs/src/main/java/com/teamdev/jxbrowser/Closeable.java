// Stand-in for JxBrowser: a resource that can be closed.
package com.teamdev.jxbrowser;

public interface Closeable {
    void close();

    boolean isClosed();
}

// Stand-in for JxBrowser: listener of browser events.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}

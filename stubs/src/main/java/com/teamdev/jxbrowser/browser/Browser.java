// Stand-in for JxBrowser: a browser: current URL, navigation, zoom, main frame, callbacks and events.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.Closeable;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Browser implements Closeable {
    private final Engine engine;
    private final Observable events = new Observable();
    private final Navigation navigation;
    private final Zoom zoom = new Zoom();
    private final Map<Class<?>, Object> callbacks = new HashMap<>();
    private final Frame mainFrame;
    private String url = "about:blank";
    private boolean closed = false;

    public Browser(Engine engine) {
        this.engine = engine;
        this.navigation = new Navigation(this);
        this.mainFrame = new Frame(this, true);
    }

    public Engine engine() {
        return engine;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Zoom zoom() {
        return zoom;
    }

    public String url() {
        return url;
    }

    /** Sets the current URL; called by the navigation. */
    public void url(String url) {
        this.url = url;
    }

    public Optional<Frame> mainFrame() {
        return closed ? Optional.empty() : Optional.of(mainFrame);
    }

    public <E> Subscription on(Class<E> eventType, Observer<E> observer) {
        return events.on(eventType, observer);
    }

    /** Notifies the observers of the event's type. */
    public <E> void fire(E event) {
        events.fire(event);
    }

    /**
     * Callbacks are only stored here, unlike JxBrowser, which invokes them.
     */
    public <C> void set(Class<C> callbackType, C callback) {
        callbacks.put(callbackType, callback);
    }

    public <C> Optional<C> callback(Class<C> callbackType) {
        return Optional.ofNullable(callbackType.cast(callbacks.get(callbackType)));
    }

    public void close() {
        if (!closed) {
            closed = true;
            events.fire(new BrowserClosed(this));
        }
    }

    public boolean isClosed() {
        return closed;
    }
}

package com.garvozo.webbrowser;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.teamdev.jxbrowser.engine.Engine;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Owns the one browser engine that every web browser component of the client shares. The engine
 * is started in the background when the first component asks for it, and closed when the client
 * shuts down; components wait on the engine future before building their browsers.
 */
public class BrowserInstanceManager {
    public static final LoggerEx LOG = LoggerEx.newBuilder().build("WebBrowser");

    /**
     * Weak keys: a component dropped without removeComponent doesn't stay reachable through this
     * set.
     */
    private final Set<BrowserComponent> components = Collections.newSetFromMap(new WeakHashMap<>());
    private ClientContext context;
    private CompletableFuture<Engine> engineFuture = new CompletableFuture<>();
    private Engine engine;
    /**
     * True while a startup thread is building the engine, so further calls don't start a second
     * one.
     */
    private boolean starting;

    public synchronized void startup(ClientContext context) {
        this.context = context;
    }

    public synchronized ClientContext getContext() {
        return context;
    }

    /** Closes the engine (and with it every browser); a later startup begins afresh. */
    public void shutdown() {
        Engine toClose;
        CompletableFuture<Engine> pending;
        // State is swapped under the lock; the engine is closed and the old future completed
        // outside it.
        synchronized (this) {
            toClose = engine;
            pending = engineFuture;
            engine = null;
            starting = false;
            engineFuture = new CompletableFuture<>();
            components.clear();
            context = null;
        }
        if (toClose != null && !toClose.isClosed()) {
            toClose.close();
        }
        // Waiters on a startup still in progress get an error; that thread then finds its future
        // replaced and closes the engine it built.
        if (!pending.isDone()) {
            pending.completeExceptionally(new IllegalStateException("Web browser engine shut down"));
        }
    }

    public synchronized void addComponent(BrowserComponent component) {
        components.add(component);
        startEngine();
    }

    public synchronized void removeComponent(BrowserComponent component) {
        components.remove(component);
    }

    /** Completes with the engine once it is running (exceptionally when it cannot start). */
    public synchronized CompletableFuture<Engine> getEngineFuture() {
        startEngine();
        return engineFuture;
    }

    /** The function applied to the current engine (null while none is running), under the manager's lock. */
    public synchronized <T> T withEngine(Function<Engine, T> function) {
        // The function runs holding the lock; waiting on the engine future inside it would block
        // the startup thread, which needs the lock to publish the engine.
        return function.apply(engine);
    }

    private void startEngine() {
        if (engine != null || starting) {
            return;
        }
        starting = true;
        // The future of this run; compared after construction to detect a shutdown in between.
        CompletableFuture<Engine> future = engineFuture;
        Thread t = new Thread(() -> {
            try {
                Engine e = new Engine();
                synchronized (BrowserInstanceManager.this) {
                    if (future != engineFuture) {
                        e.close();
                        return;
                    }
                    engine = e;
                    starting = false;
                }
                LOG.debug("Web browser engine started.");
                // Completed outside the lock, so dependent actions don't run holding it.
                future.complete(e);
            } catch (Throwable ex) {
                synchronized (BrowserInstanceManager.this) {
                    starting = false;
                }
                LOG.error("Web browser engine failed to start", ex);
                future.completeExceptionally(ex);
            }
        }, "WebBrowserEngineStartup");
        // Daemon, so a slow startup doesn't keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }
}

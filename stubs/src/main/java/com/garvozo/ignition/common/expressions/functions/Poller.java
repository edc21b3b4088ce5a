// Stand-in for the host platform: the shared timer of expression functions that re-run their
// expression at a rate (now(), runScript with a poll rate).
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Poller {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "expression-poll");
        t.setDaemon(true);
        return t;
    });

    private ScheduledFuture<?> future;

    /** Tells the listener every rateMs milliseconds until stop (no polling for a rate of 0 or less). */
    public synchronized void start(long rateMs, InteractionListener listener) {
        stop();
        if (rateMs > 0 && listener != null) {
            future = TIMER.scheduleAtFixedRate(listener::childInteractionUpdated, rateMs, rateMs, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    public synchronized boolean isRunning() {
        return future != null;
    }
}

// Stand-in for the host platform: basic execution engine (common.execution.impl).
package com.garvozo.ignition.common.execution.impl;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs tasks on one scheduled thread (in order of their due time); tasks are kept by owner. */
public class BasicExecutionEngine implements ExecutionManager {
    private final ScheduledExecutorService executor;
    private final Map<String, List<ScheduledFuture<?>>> byOwner = new ConcurrentHashMap<>();

    public BasicExecutionEngine(String name) {
        executor = Executors.newSingleThreadScheduledExecutor(TPC.newThreadFactory(name, null));
    }

    /** An engine of the given number of threads, named after it, daemon threads when asked. */
    public BasicExecutionEngine(int threads, String name, boolean daemon) {
        java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
        executor = Executors.newScheduledThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(daemon);
            return t;
        });
    }

    @Override
    public ScheduledFuture<?> executeOnce(Runnable command, long delay, TimeUnit unit) {
        return executor.schedule(command, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    /** Runs the command at the fixed delay, under the owner, until unregistered. */
    public ScheduledFuture<?> register(String owner, Runnable command, long delay, TimeUnit unit) {
        ScheduledFuture<?> f = executor.scheduleWithFixedDelay(command, delay, delay, unit);
        byOwner.computeIfAbsent(owner, o -> new CopyOnWriteArrayList<>()).add(f);
        return f;
    }

    @Override
    public void unRegisterAll(String owner) {
        List<ScheduledFuture<?>> tasks = byOwner.remove(owner);
        if (tasks != null) {
            tasks.forEach(f -> f.cancel(false));
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    /** Waits (up to the timeout) until the tasks still running at shutdown have ended. */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }
}

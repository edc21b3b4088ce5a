// Stand-in for the host platform: execution manager (common.execution).
package com.garvozo.ignition.common.execution;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface ExecutionManager {
    /** Runs the command once, after the delay. */
    ScheduledFuture<?> executeOnce(Runnable command, long delay, TimeUnit unit);

    /** Runs the command once, as soon as a thread is free. */
    default ScheduledFuture<?> executeOnce(Runnable command) {
        return executeOnce(command, 0, TimeUnit.MILLISECONDS);
    }

    /** Runs the command once, after the delay in milliseconds. */
    default ScheduledFuture<?> executeOnce(Runnable command, long delayMillis) {
        return executeOnce(command, delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs the command repeatedly: first after the initial delay, then with the delay between the end of one run and the start of the next. */
    ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit);

    /** Cancels every task registered under the owner. */
    void unRegisterAll(String owner);
}

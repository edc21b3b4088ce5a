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

    /** Cancels every task registered under the owner. */
    void unRegisterAll(String owner);
}

// Stand-in for the host platform: tpc (common.execution).
package com.garvozo.ignition.common.execution;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TPC {
    /** A factory of daemon threads named "owner-name-N" (or "name-N" without an owner). */
    public static ThreadFactory newThreadFactory(String name, String owner) {
        String prefix = owner == null ? name : owner + "-" + name;
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}

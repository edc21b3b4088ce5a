// Stand-in for the host platform: runs work on the event dispatch thread, now, after a delay, or
// coalesced (a runnable asked for again before it ran runs only once).
package com.garvozo.ignition.client.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class EDTUtil {
    private static final Set<Runnable> pending = ConcurrentHashMap.newKeySet();

    public static void invokeLater(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Runs the runnable on the event thread after the delay (milliseconds). */
    public static void invokeLater(Runnable r, int delayMillis) {
        if (delayMillis <= 0) {
            SwingUtilities.invokeLater(r);
            return;
        }
        Timer t = new Timer(delayMillis, e -> r.run());
        t.setRepeats(false);
        t.start();
    }

    /** Runs the runnable on the event thread soon; further requests until it runs are dropped. */
    public static void coalescingInvokeLater(Runnable r) {
        coalescingInvokeLater(r, 0);
    }

    /** Runs the runnable on the event thread after the delay; further requests until it runs are dropped. */
    public static void coalescingInvokeLater(Runnable r, int delayMillis) {
        if (pending.add(r)) {
            invokeLater(() -> {
                pending.remove(r);
                r.run();
            }, delayMillis);
        }
    }
}

// Stand-in for the host platform: runs a project's timer scripts, each at its period (fixed rate
// or fixed delay), while scripts are enabled and the script manager is not paused. Legacy timer
// scripts are script bodies; the others define handleTimerEvent().
package com.garvozo.ignition.common.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimerScriptManager {
    private static final Logger LOG = Logger.getLogger(TimerScriptManager.class);

    private final ScheduledExecutorService scheduler;

    public TimerScriptManager(String projectName, ScriptManager scriptManager, IScriptsEnabled enabled,
                              Map<TimerKey, String> timers, boolean legacy) {
        List<Map.Entry<TimerKey, String>> active = new ArrayList<>();
        if (timers != null) {
            timers.entrySet().stream().filter(e -> e.getKey().isEnabled() && e.getKey().getDelay() > 0)
                .forEach(active::add);
        }
        scheduler = Executors.newScheduledThreadPool(Math.max(1, active.size()), r -> {
            Thread t = new Thread(r, "TimerScript-" + projectName);
            t.setDaemon(true);
            return t;
        });
        for (Map.Entry<TimerKey, String> e : active) {
            TimerKey key = e.getKey();
            String description = "<TimerScript:" + projectName + "/" + key.getName() + ">";
            Runnable run = () -> {
                if (!enabled.isEnabled() || scriptManager.isPaused()) {
                    return;
                }
                try {
                    if (legacy) {
                        scriptManager.runCode(e.getValue(), scriptManager.createLocalsMap(), description);
                    } else {
                        scriptManager.compileFunction(description, "handleTimerEvent", e.getValue()).invoke();
                    }
                } catch (Exception ex) {
                    LOG.error("Error running timer script " + key.getName(), ex);
                }
            };
            if (key.isFixedRate()) {
                scheduler.scheduleAtFixedRate(run, key.getDelay(), key.getDelay(), TimeUnit.MILLISECONDS);
            } else {
                scheduler.scheduleWithFixedDelay(run, key.getDelay(), key.getDelay(), TimeUnit.MILLISECONDS);
            }
        }
    }

    public void stop() {
        scheduler.shutdownNow();
    }
}

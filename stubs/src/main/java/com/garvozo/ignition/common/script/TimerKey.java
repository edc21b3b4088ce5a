// Stand-in for the host platform: identifies a timer script: its name, its period in
// milliseconds, whether it runs at a fixed rate (else with a fixed delay between runs) and whether
// it is enabled.
package com.garvozo.ignition.common.script;

import java.io.Serializable;
import java.util.Objects;

public class TimerKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name = "Timer";
    private int delay = 1000;
    private boolean fixedRate = false;
    private boolean enabled = true;

    public TimerKey() {
    }

    public TimerKey(String name, int delay, boolean fixedRate, boolean enabled) {
        this.name = name;
        this.delay = delay;
        this.fixedRate = fixedRate;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isFixedRate() {
        return fixedRate;
    }

    public void setFixedRate(boolean fixedRate) {
        this.fixedRate = fixedRate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimerKey t && Objects.equals(name, t.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

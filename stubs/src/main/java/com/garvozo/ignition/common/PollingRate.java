// Stand-in for the host platform: polling rate (common).
package com.garvozo.ignition.common;

/**
 * How a query polls: mode 0 adds the rate to the client's update base, mode 1 uses the rate as it
 * is, mode 2 runs the query once (off).
 */
public class PollingRate implements java.io.Serializable {
    private final int mode;
    private final int rate;

    public PollingRate(int mode, int rate) {
        this.mode = mode;
        this.rate = rate;
    }

    public int getMode() {
        return mode;
    }

    public int getRate() {
        return rate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PollingRate && ((PollingRate) o).mode == mode && ((PollingRate) o).rate == rate;
    }

    @Override
    public int hashCode() {
        return 31 * mode + rate;
    }

    @Override
    public String toString() {
        return "PollingRate[mode=" + mode + ", rate=" + rate + "]";
    }
}

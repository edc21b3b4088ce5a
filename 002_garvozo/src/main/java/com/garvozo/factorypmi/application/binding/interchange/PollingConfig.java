package com.garvozo.factorypmi.application.binding.interchange;

import com.garvozo.ignition.common.PollingRate;

/**
 * Polling settings of a query binding: the polling mode (0 relative to the update base rate, 1 an
 * absolute rate, 2 off) and the rate in milliseconds; both take part in equals and hashCode.
 */
public class PollingConfig {

    public int mode;
    public int rate;

    public PollingConfig(int mode, int rate) {
        this.mode = mode;
        this.rate = rate;
    }

    /**
     * Copies the mode and rate; later changes to the PollingRate do not reach this config.
     */
    public PollingConfig(PollingRate pollingRate) {
        this(pollingRate.getMode(), pollingRate.getRate());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PollingConfig that = (PollingConfig) o;
        return mode == that.mode && rate == that.rate;
    }

    @Override
    public int hashCode() {
        // Example: mode 1, rate 1000 gives 1031, the same as mode 0, rate 1031. Equal hashes are
        // allowed there, and equals tells them apart.
        return 31 * mode + rate;
    }
}

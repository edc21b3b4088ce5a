// Stand-in for the host platform: a module's licence state. The stand-in has no licence store and
// grants no licence: every state it makes reads unlicensed, in trial mode, and expired once its trial's
// end has passed.
package com.garvozo.ignition.common.licensing;

import java.io.Serializable;

public class LicenseState implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Trials run two hours from when they begin. */
    private final java.util.Date trialExpirationDate;

    /** An unlicensed state whose trial is running. */
    public LicenseState() {
        this(false);
    }

    /** An unlicensed state, its trial running or expired. */
    public LicenseState(boolean trialExpired) {
        this.trialExpirationDate = new java.util.Date(System.currentTimeMillis() + (trialExpired ? 0 : TRIAL_MILLIS));
    }

    /**
     * An unlicensed state whose trial, begun earlier, ends at the end it was given then; no end reaches
     * past that of a trial begun now.
     */
    public LicenseState(java.util.Date trialEnd) {
        this.trialExpirationDate = new java.util.Date(Math.min(trialEnd.getTime(), System.currentTimeMillis() + TRIAL_MILLIS));
    }

    public LicenseMode getLicenseMode() {
        return LicenseMode.Trial;
    }

    private static final long TRIAL_MILLIS = 2 * 60 * 60 * 1000L;

    /** When the trial ends (ended, for an expired one). */
    public java.util.Date getTrialExpirationDate() {
        return trialExpirationDate == null ? null : new java.util.Date(trialExpirationDate.getTime());
    }

    /** Whether the trial's end has passed. */
    public boolean isTrialExpired() {
        return System.currentTimeMillis() >= trialExpirationDate.getTime();
    }

    /** The details of the module's licence; null, as no state of the stand-in holds a licence. */
    public LicenseDetails getModuleLicense() {
        return null;
    }

    @Override
    public String toString() {
        return "LicenseState[Trial" + (isTrialExpired() ? ", expired" : "") + "]";
    }
}

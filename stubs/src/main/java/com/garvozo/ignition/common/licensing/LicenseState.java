package com.garvozo.ignition.common.licensing;

import java.time.Instant;

/**
 * Stand-in for the gateway SDK's license state of a module (stubs/): a trial, expired from its end
 * on.
 */
public class LicenseState {
    private final Instant trialEnd;

    public LicenseState(Instant trialEnd) {
        this.trialEnd = trialEnd;
    }

    public LicenseMode getLicenseMode() {
        return LicenseMode.Trial;
    }

    public boolean isTrialExpired() {
        return !Instant.now().isBefore(trialEnd);
    }

    @Override
    public String toString() {
        return "Trial, ending " + trialEnd;
    }
}

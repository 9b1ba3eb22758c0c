package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

/**
 * Stand-in for the gateway SDK (stubs/): the new license state of a module.
 */
public class LicenseStateUpdateEvent {
    private final LicenseState licenseState;

    public LicenseStateUpdateEvent(LicenseState licenseState) {
        this.licenseState = licenseState;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }
}

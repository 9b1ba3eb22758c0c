package com.garvozo.ignition.gateway.licensing;

/**
 * Stand-in for the gateway SDK (stubs/): told when the license state of a module changes.
 */
public interface LicenseStateUpdateListener {
    void licenseStateUpdated(LicenseStateUpdateEvent event);
}

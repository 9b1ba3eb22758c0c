package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;

/**
 * Stand-in for the gateway SDK (stubs/): a module, as the host runs it: setup, then startup with
 * the module's license state, and shutdown at the end.
 */
public abstract class AbstractGatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();
}

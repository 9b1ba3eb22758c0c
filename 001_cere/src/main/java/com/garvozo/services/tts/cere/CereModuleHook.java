/*
 * Ties a CereSystem to the gateway module lifecycle. setup creates and sets up the system, then
 * subscribes to license changes for this module id. startup hands the activation state to the
 * system, and shutdown shuts the system down and removes the subscription. setup must run before
 * startup, because startup uses the system that setup creates.
 */
package com.garvozo.services.tts.cere;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class CereModuleHook extends AbstractGatewayModuleHook {
    protected static final String MODULE_ID = "com.garvozo.ceretts";

    protected CereSystem system;
    private GatewayContext context;
    private LicenseStateUpdateListener licenseStateUpdateListener;

    public void setup(GatewayContext context) {
        this.context = context;

        system = new CereSystem();
        system.setup(context);

        // Forwards every license change for this module to the system.
        licenseStateUpdateListener = event -> system.updateLicenseState(event.getLicenseState());
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, licenseStateUpdateListener);
    }

    @Override
    public void startup(LicenseState activationState) {
        system.startup(activationState);
    }

    @Override
    public void shutdown() {
        if (system != null) {
            system.shutdown();
        }
        // Passes the same listener instance stored in setup, so the manager can match and remove
        // it.
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseStateUpdateListener);
    }
}

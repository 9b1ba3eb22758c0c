package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;

import java.io.File;

/**
 * Stand-in for the gateway host's context (stubs/): the host's managers, which it hands to each
 * module. The temp folder is a setting of the host.
 */
public class GatewayContext {
    private final LicenseManager licenseManager = new LicenseManager();
    private final ModuleServicesManager moduleServicesManager = new ModuleServicesManager();
    private final SystemManager systemManager;

    public GatewayContext(File tempDir) {
        this.systemManager = new SystemManager(tempDir);
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public ModuleServicesManager getModuleServicesManager() {
        return moduleServicesManager;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}

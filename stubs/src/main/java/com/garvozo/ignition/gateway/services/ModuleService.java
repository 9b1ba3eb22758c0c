package com.garvozo.ignition.gateway.services;

/**
 * Stand-in for the gateway SDK (stubs/): a service that a module offers the others through the
 * host's {@link ModuleServicesManager}.
 */
public interface ModuleService {
}

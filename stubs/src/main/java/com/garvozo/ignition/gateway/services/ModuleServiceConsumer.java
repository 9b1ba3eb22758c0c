package com.garvozo.ignition.gateway.services;

/**
 * Stand-in for the gateway SDK (stubs/): told when a service it subscribed to is ready, and when
 * it shuts down.
 */
public interface ModuleServiceConsumer {
    void serviceReady(Class<?> serviceClass);

    void serviceShutdown(Class<?> serviceClass);
}

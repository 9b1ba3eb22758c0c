package com.garvozo.ignition.gateway.services;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the gateway host's registry of module services (stubs/). A service is registered
 * under a class, then announced ready or shut down; the consumers subscribed to that class are
 * told. A service that announces its own shutdown stops consuming: its subscriptions to ready
 * services end, and it is told each of them shuts down for it.
 */
public class ModuleServicesManager {
    private final Map<Class<?>, ModuleService> services = new ConcurrentHashMap<>();
    private final Set<Class<?>> ready = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, List<ModuleServiceConsumer>> subscribers = new ConcurrentHashMap<>();

    public <T extends ModuleService> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    public void unregisterService(Class<?> serviceClass) {
        services.remove(serviceClass);
        ready.remove(serviceClass);
    }

    public ModuleService getService(Class<?> serviceClass) {
        return services.get(serviceClass);
    }

    /**
     * The consumer is told at once where the service is ready already.
     */
    public void subscribe(Class<?> serviceClass, ModuleServiceConsumer consumer) {
        subscribers.computeIfAbsent(serviceClass, c -> new CopyOnWriteArrayList<>()).add(consumer);
        if (ready.contains(serviceClass)) {
            consumer.serviceReady(serviceClass);
        }
    }

    public void notifyServiceReady(ModuleService service) {
        Class<?> serviceClass = classOf(service);
        if (serviceClass != null && ready.add(serviceClass)) {
            subscribers.getOrDefault(serviceClass, List.of()).forEach(c -> c.serviceReady(serviceClass));
        }
    }

    public void notifyServiceShutdown(ModuleService service) {
        Class<?> serviceClass = classOf(service);
        if (serviceClass != null && ready.remove(serviceClass)) {
            subscribers.getOrDefault(serviceClass, List.of()).forEach(c -> c.serviceShutdown(serviceClass));
        }
        if (service instanceof ModuleServiceConsumer consumer) {
            subscribers.forEach((consumed, consumers) -> {
                if (consumers.remove(consumer) && ready.contains(consumed)) {
                    consumer.serviceShutdown(consumed);
                }
            });
        }
    }

    private Class<?> classOf(ModuleService service) {
        return services.entrySet().stream()
                .filter(e -> e.getValue() == service)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }
}

package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.gateway.services.ModuleService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the gateway host's text-to-speech manager (stubs/), a service of the host: the
 * engines that modules registered, by id.
 */
public class TTSEngineManager implements ModuleService {
    private final Map<String, TTSEngineDescriptor> engines = new ConcurrentHashMap<>();

    public void registerTTSEngine(TTSEngineDescriptor descriptor) {
        engines.put(descriptor.getId(), descriptor);
    }

    public void unregisterTTSEngine(String id) {
        engines.remove(id);
    }

    /**
     * @return the engine registered under the id, or null
     */
    public TTSEngineDescriptor getEngineDescriptor(String id) {
        return engines.get(id);
    }
}

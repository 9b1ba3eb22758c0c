package com.garvozo.ignition.gateway.services.tts;

import com.garvozo.ignition.common.i18n.LocalizedString;

/**
 * Stand-in for the gateway SDK (stubs/): an engine as a module registers it with the host's
 * {@link TTSEngineManager}.
 */
public class TTSEngineDescriptor {
    private final String id;
    private final LocalizedString displayName;
    private final TTSEngine engine;

    public TTSEngineDescriptor(String id, LocalizedString displayName, TTSEngine engine) {
        this.id = id;
        this.displayName = displayName;
        this.engine = engine;
    }

    public String getId() {
        return id;
    }

    public LocalizedString getDisplayName() {
        return displayName;
    }

    public TTSEngine getEngine() {
        return engine;
    }
}

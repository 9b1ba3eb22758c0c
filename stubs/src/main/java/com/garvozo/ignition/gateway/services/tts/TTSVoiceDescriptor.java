package com.garvozo.ignition.gateway.services.tts;

import java.util.Locale;
import java.util.Objects;

/**
 * Stand-in for the gateway SDK (stubs/): a voice of an engine, named in a locale. Equal
 * descriptors name the same voice.
 */
public class TTSVoiceDescriptor {
    private final String engineId;
    private final Locale locale;
    private final String name;

    public TTSVoiceDescriptor(String engineId, Locale locale, String name) {
        this.engineId = engineId;
        this.locale = locale;
        this.name = name;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TTSVoiceDescriptor other && engineId.equals(other.engineId)
                && locale.equals(other.locale) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(engineId, locale, name);
    }

    @Override
    public String toString() {
        return engineId + ":" + locale + "_" + name;
    }
}

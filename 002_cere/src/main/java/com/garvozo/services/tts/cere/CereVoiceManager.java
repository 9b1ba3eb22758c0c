package com.garvozo.services.tts.cere;

import com.garvozo.ignition.gateway.services.ModuleService;

import java.net.URL;
import java.util.List;

public interface CereVoiceManager extends ModuleService {
    public void registerVoice(final String voiceDesc, final List<URL> urls);
    /**
     * Takes only the voice descriptor, so that descriptor identifies the registration.
     */
    public void unregisterVoice(final String voiceDesc);
}

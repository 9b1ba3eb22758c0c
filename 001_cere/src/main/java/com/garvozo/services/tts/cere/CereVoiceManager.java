package com.garvozo.services.tts.cere;

import com.garvozo.ignition.gateway.services.ModuleService;

import java.net.URL;
import java.util.List;

/**
 * The service through which voice plug-ins register their voices.
 */
public interface CereVoiceManager extends ModuleService {
    void registerVoice(String voiceDesc, List<URL> files);

    void unregisterVoice(String voiceDesc);
}

package com.garvozo.ignition.gateway.services.tts;

import java.util.List;

/**
 * Stand-in for the gateway SDK (stubs/): a text-to-speech engine, which the host reaches through
 * its {@link TTSEngineManager}.
 */
public interface TTSEngine {
    String getId();

    void initialize() throws Exception;

    List<TTSVoiceDescriptor> getSupportedVoices();

    /**
     * @return a talker for the voice, or null where the engine has none to give
     */
    TTSTalker getTalker(TTSVoiceDescriptor voice);

    void unregisterVoice(String voiceDesc);

    /**
     * Loads a voice from its file. An engine that takes voices some other way doesn't.
     */
    default void registerVoice(String voiceDesc, String voicePath, String licensePath) throws Exception {
        throw new UnsupportedOperationException("Engine '%s' does not load voices from files".formatted(getId()));
    }
}

package com.garvozo.ignition.gateway.services.tts;

import javax.sound.sampled.AudioInputStream;

/**
 * Stand-in for the gateway SDK (stubs/): speaks text with one voice.
 */
public interface TTSTalker {
    boolean isAvailable();

    AudioInputStream render(String text) throws Exception;

    /**
     * The speed that the following renders speak at.
     */
    @Deprecated
    void setDesiredSpeed(TTSSpeed speed);
}

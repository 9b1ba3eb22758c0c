package com.garvozo.ignition.gateway.services.tts;

/**
 * Stand-in for the gateway SDK (stubs/): the speeds a talker speaks at, with their SSML prosody
 * rates.
 */
public enum TTSSpeed {
    ExtraSlow("x-slow"),
    Slow("slow"),
    Normal("medium"),
    Fast("fast"),
    ExtraFast("x-fast");

    private final String ssmlValue;

    TTSSpeed(String ssmlValue) {
        this.ssmlValue = ssmlValue;
    }

    public String toSSMLValue() {
        return ssmlValue;
    }
}

package com.cereproc.cerevoice_eng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in speech engine (stubs/): an engine instance, with its loaded voices and open channels.
 */
public class SWIGTYPE_p_CPRCEN_engine {
    /**
     * One slot per load. An unloaded voice leaves its slot empty, so the other voices keep their
     * indices.
     */
    final List<Voice> voices = new ArrayList<>();
    final Map<Integer, Channel> channels = new HashMap<>();
    int lastChannel;

    static final class Channel {
        final Voice voice;
        TtsEngineCallback callback;
        /** Samples spoken but not yet handed to the callback. */
        short[] pending = new short[0];

        Channel(Voice voice) {
            this.voice = voice;
        }
    }
}

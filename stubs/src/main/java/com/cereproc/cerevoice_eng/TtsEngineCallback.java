package com.cereproc.cerevoice_eng;

/**
 * Stand-in speech engine (stubs/): receives a channel's audio, block by block, as it is spoken.
 */
public class TtsEngineCallback {
    protected SWIGTYPE_p_CPRCEN_engine e;
    protected int chan;

    /**
     * From now on, the audio the engine speaks on this channel comes to {@link #Callback}.
     */
    public void SetCallback(SWIGTYPE_p_CPRCEN_engine engine, int channel) {
        e = engine;
        chan = channel;
        engine.channels.get(channel).callback = this;
    }

    /**
     * Receives one block of audio. This one drops it: subclasses override it.
     */
    public void Callback(SWIGTYPE_p_CPRC_abuf abuf) {
    }
}

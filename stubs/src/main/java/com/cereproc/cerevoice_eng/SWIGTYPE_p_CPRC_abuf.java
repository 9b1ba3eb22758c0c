package com.cereproc.cerevoice_eng;

/**
 * Stand-in speech engine (stubs/): one block of audio that a channel hands to its callback.
 */
public class SWIGTYPE_p_CPRC_abuf {
    final short[] samples;

    public SWIGTYPE_p_CPRC_abuf(short[] samples) {
        this.samples = samples;
    }
}

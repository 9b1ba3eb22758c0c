package com.cereproc.cerevoice_eng;

/**
 * Stand-in speech engine (stubs/): how a voice is loaded; the stand-in loads every voice whole.
 */
public enum CPRC_VOICE_LOAD_TYPE {
    CPRC_VOICE_LOAD
}

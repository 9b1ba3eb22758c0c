package com.cereproc.cerevoice_eng;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine.Channel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Stand-in speech engine (stubs/) for the native engine's calls that the parts make. Voices speak
 * with espeak-ng (see {@link Voice}). As the engine does, a call answers 0 where it fails.
 */
public final class cerevoice_eng {
    /** Samples per block of audio handed to a channel's callback. */
    static final int BLOCK_SAMPLES = 4096;

    private cerevoice_eng() {
    }

    public static SWIGTYPE_p_CPRCEN_engine CPRCEN_engine_new() {
        return new SWIGTYPE_p_CPRCEN_engine();
    }

    public static void CPRCEN_engine_delete(SWIGTYPE_p_CPRCEN_engine engine) {
        engine.voices.clear();
        engine.channels.clear();
    }

    public static int CPRCEN_engine_load_voice(SWIGTYPE_p_CPRCEN_engine engine, String voiceFile, String configFile,
            CPRC_VOICE_LOAD_TYPE loadType, String licenseFile, String rootCertificate, String certificate, String key) {
        return loadVoice(engine, voiceFile, licenseFile);
    }

    public static int CPRCEN_engine_load_voice(SWIGTYPE_p_CPRCEN_engine engine, String licenseFile, String certificate,
            String voiceFile, CPRC_VOICE_LOAD_TYPE loadType) {
        return loadVoice(engine, voiceFile, licenseFile);
    }

    private static int loadVoice(SWIGTYPE_p_CPRCEN_engine engine, String voiceFile, String licenseFile) {
        Path license = Path.of(licenseFile);
        Voice voice = Files.isRegularFile(license) && Files.isReadable(license) ? Voice.load(voiceFile) : null;
        if (voice == null) {
            return 0;
        }
        engine.voices.add(voice);
        return 1;
    }

    /**
     * @return the count of voice slots: the voice loaded last has index count - 1
     */
    public static int CPRCEN_engine_get_voice_count(SWIGTYPE_p_CPRCEN_engine engine) {
        return engine.voices.size();
    }

    public static int CPRCEN_engine_unload_voice(SWIGTYPE_p_CPRCEN_engine engine, int index) {
        if (index < 0 || index >= engine.voices.size() || engine.voices.get(index) == null) {
            return 0;
        }
        engine.voices.set(index, null);
        return 1;
    }

    /**
     * @return the handle of a new channel speaking with the loaded voice of that name, or 0
     */
    public static int CPRCEN_engine_open_channel(SWIGTYPE_p_CPRCEN_engine engine, String language, String region,
            String voiceName, String rate) {
        for (Voice voice : engine.voices) {
            if (voice != null && voice.name.equals(voiceName)) {
                engine.channels.put(++engine.lastChannel, new Channel(voice));
                return engine.lastChannel;
            }
        }
        return 0;
    }

    public static String CPRCEN_channel_get_voice_info(SWIGTYPE_p_CPRCEN_engine engine, int channel, String key) {
        Voice voice = engine.channels.get(channel).voice;
        return switch (key) {
            case "SAMPLE_RATE" -> String.valueOf(voice.sampleRate);
            case "VOICE_NAME" -> voice.name;
            default -> "";
        };
    }

    /**
     * Speaks the first {@code length} UTF-8 bytes of the SSML text. Whole blocks of the audio go to
     * the channel's callback at once; with {@code flush} set, so does what is left.
     */
    public static void CPRCEN_engine_channel_speak(SWIGTYPE_p_CPRCEN_engine engine, int channel, String text,
            int length, int flush) {
        Channel chan = engine.channels.get(channel);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String toSpeak = new String(bytes, 0, Math.min(length, bytes.length), StandardCharsets.UTF_8);
        short[] audio = chan.pending;
        if (!toSpeak.isBlank()) {
            try {
                short[] spoken = chan.voice.speak(toSpeak);
                audio = Arrays.copyOf(audio, audio.length + spoken.length);
                System.arraycopy(spoken, 0, audio, chan.pending.length, spoken.length);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        int end = flush != 0 ? audio.length : audio.length - audio.length % BLOCK_SAMPLES;
        for (int from = 0; from < end && chan.callback != null; from += BLOCK_SAMPLES) {
            chan.callback.Callback(new SWIGTYPE_p_CPRC_abuf(Arrays.copyOfRange(audio, from, Math.min(from + BLOCK_SAMPLES, end))));
        }
        chan.pending = Arrays.copyOfRange(audio, end, audio.length);
    }

    public static void CPRCEN_engine_channel_close(SWIGTYPE_p_CPRCEN_engine engine, int channel) {
        engine.channels.remove(channel);
    }

    public static int CPRC_abuf_wav_sz(SWIGTYPE_p_CPRC_abuf abuf) {
        return abuf.samples.length;
    }

    public static short CPRC_abuf_wav(SWIGTYPE_p_CPRC_abuf abuf, int index) {
        return abuf.samples[index];
    }
}

/*
 * Turns text into an AudioInputStream, using one native channel per call. render opens a channel
 * for the requested voice, points the shared CereCallback at it, and speaks the text. It then
 * flushes and closes the channel, copies the collected bytes and resets the callback. render is
 * synchronized, so calls on the single instance run one at a time and never mix samples in the
 * shared buffer.
 */
package com.garvozo.services.tts.cere;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.cereproc.cerevoice_eng.cerevoice_eng;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class CereRenderer {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("alarm.Notification.TTS.PrimaryEngine.Renderer");

    private CereRenderer() {
    }

    public synchronized AudioInputStream render(SWIGTYPE_p_CPRCEN_engine engine, CereRendererProps props, String text) throws Exception {
        CereCallback callback = CereCallback.getInstance();
        long start = System.currentTimeMillis();

        LOG.debugf("Starting to render: '%s'", text);
        int chanHandle = cerevoice_eng.CPRCEN_engine_open_channel(
                engine,
                props.getLanguage(),
                props.getRegionCode(),
                props.getVoiceName(),
                "");

        // A zero handle means the channel could not be opened.
        if (chanHandle == 0) {
            throw new Exception("Unable to open default tts channel!");
        }

        LOG.tracef("Opened channel.");

        // The engine returns the rate as a string, and a non-numeric value throws
        // NumberFormatException.
        float sampleRate = Float.parseFloat(cerevoice_eng.CPRCEN_channel_get_voice_info(engine, chanHandle, "SAMPLE_RATE"));

        if (LOG.isTraceEnabled()) {
            LOG.tracef(
                    "Opened channel. Voice: %s, Sample rate: %s",
                    cerevoice_eng.CPRCEN_channel_get_voice_info(engine, chanHandle, "VOICE_NAME"),
                    sampleRate);
        }

        // Register the (byte-buffering) callback
        callback.SetCallback(engine, chanHandle);

        // The talker passes null text on as it is; it speaks nothing.
        if (text == null) {
            text = "";
        }
        byte[] utf8bytes = text.getBytes(StandardCharsets.UTF_8);
        // Speak some text
        cerevoice_eng.CPRCEN_engine_channel_speak(engine, chanHandle, text + "\n", utf8bytes.length + 1, 0);

        LOG.tracef("Flushing and clearing engine...");
        // Make a last call to flush any remaining data.
        cerevoice_eng.CPRCEN_engine_channel_speak(engine, chanHandle, "", 0, 1);

        LOG.tracef("Closing the channel.");
        // Close the channel of text
        cerevoice_eng.CPRCEN_engine_channel_close(engine, chanHandle);

        LOG.debugf("Finished rendering in %s.", FormatUtil.formatDurationSince(start));

        ByteArrayInputStream bis = new ByteArrayInputStream(callback.getCallbackBytes());
        // Resetting after the copy means the next render starts empty and the grown buffer is
        // released.
        callback.reset();

        // Describes the bytes as signed 16-bit mono big-endian, matching the high-byte-first order
        // CereCallback writes, with the frame length left unspecified.
        return new AudioInputStream(
                new BufferedInputStream(bis),
                new AudioFormat(
                        sampleRate,
                        16, // sample size
                        1, // channels
                        true,
                        true),
                AudioSystem.NOT_SPECIFIED);
    }


    public static CereRenderer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final CereRenderer INSTANCE = new CereRenderer();

        private InstanceHolder() {
        }
    }
}

/*
 * Collects rendered audio from the speech engine into one shared in-memory buffer. The engine
 * calls Callback with each block of samples, and each 16-bit sample is appended as two bytes. The
 * renderer reads everything with getCallbackBytes and then calls reset before the next render. The
 * single instance is reached through getInstance.
 */
package com.garvozo.services.tts.cere;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_abuf;
import com.cereproc.cerevoice_eng.TtsEngineCallback;
import com.cereproc.cerevoice_eng.cerevoice_eng;

import java.io.ByteArrayOutputStream;

public class CereCallback extends TtsEngineCallback {
    private final ResettableByteArrayOutputStream outputStream = new ResettableByteArrayOutputStream();

    private CereCallback() {
    }

    @Override
    public void Callback(SWIGTYPE_p_CPRC_abuf abuf) {
        int sz = cerevoice_eng.CPRC_abuf_wav_sz(abuf);
        byte[] b = new byte[sz * 2];

        // Writes each sample high byte first: sample 0x1234 becomes bytes 0x12 and 0x34 at
        // positions 2i and 2i+1.
        for (int i = 0; i < sz; i++) {
            short s = cerevoice_eng.CPRC_abuf_wav(abuf, i);
            b[i * 2] = (byte) ((s & 0xff00) >> 8);
            b[i * 2 + 1] = (byte) (s & 0xff);
        }
        outputStream.write(b, 0, sz * 2);
    }

    public byte[] getCallbackBytes() {
        // A copy of just the bytes written, not the stream's backing array with its spare capacity.
        return outputStream.toByteArray();
    }

    public void reset() {
        outputStream.reset();
        // Clears the inherited fields e and chan along with the collected bytes.
        e = null;
        chan = 0;
    }

    public static CereCallback getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final CereCallback INSTANCE = new CereCallback();

        private InstanceHolder() {
        }
    }

    private static class ResettableByteArrayOutputStream extends ByteArrayOutputStream {
        @Override
        public synchronized void reset() {
            super.reset();
            // ByteArrayOutputStream.reset only rewinds the count and keeps the grown array, so a
            // 32-byte array is swapped in to drop the memory a long render took.
            this.buf = new byte[32];
        }
    }
}

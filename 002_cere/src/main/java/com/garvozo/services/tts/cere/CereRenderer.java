package com.garvozo.services.tts.cere;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_abuf;
import com.cereproc.cerevoice_eng.TtsEngineCallback;
import com.cereproc.cerevoice_eng.cerevoice_eng;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Wrapper class that invokes the native CereProc libraries and turns text into spoken 
 * audio in an {@link AudioInputStream}.
 */
public class CereRenderer {

	LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.TTS.PrimaryEngine.Renderer");
	
	/**
	 * voiceName is set only by the first constructor, and lang and reg only by the second. Nulls
	 * are sent to the engine as "".
	 */
	String voiceName, lang, reg;

	/**
	 * Constructor
	 * 
	 * @param voiceName Name of the voice used to open the channel.
	 */
	public CereRenderer(String voiceName) {
		this.voiceName = voiceName == null ? "" : voiceName; 
	}

	/**
	 * Constructor
	 * @param languageCode Language code, such as 'en' or 'es'.
	 * @param regionCode Region code, such as 'US' or 'AR'. 
	 */
	public CereRenderer(String languageCode, String regionCode) {
		this.lang = languageCode;
		this.reg = regionCode;
	}

	/**
		Render the text
	 */
	public AudioInputStream render(SWIGTYPE_p_CPRCEN_engine engine, String text) throws Exception {

		long start = System.currentTimeMillis();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CereCallback cb = new CereCallback(out);
		
		// Open the channel
		log.debugf("Starting to render '%s'", text);

		final int chanHandle = cerevoice_eng.CPRCEN_engine_open_channel(
				engine, 
				lang == null ? "" : lang, 
				reg == null ? "" : reg, 
				voiceName == null ? "" : voiceName, "");
		
		// A handle of 0 means the channel could not be opened.
		if (chanHandle == 0) {
			throw new Exception("Unable to open default tts channel");
		}

		log.tracef("Opened channel");
		
		// The sample rate comes back as a string. A non-numeric value throws
		// NumberFormatException.
		final float sampleRate = Float.parseFloat(cerevoice_eng.CPRCEN_channel_get_voice_info(engine, chanHandle, "SAMPLE_RATE"));
		
		
		if(log.isTraceEnabled()) {
			log.tracef("Opened channel. Voice: %s, Sample rate: %s",
			cerevoice_eng.CPRCEN_channel_get_voice_info(engine, chanHandle, "VOICE_NAME"),
			sampleRate);
		}
		
		// Set the callback
		cb.SetCallback(engine, chanHandle);

		// The talker passes null text on as it is; it speaks nothing.
		if(text == null) {
			text = "";
		}
		// The length is counted in UTF-8 bytes, not chars, plus one for the appended newline:
		// "héllo" is 5 chars, 6 bytes, so 7 is passed.
		int toUse = text.getBytes("UTF-8").length;
		
		// Speak	
		cerevoice_eng.CPRCEN_engine_channel_speak(engine, chanHandle, text + "\n", toUse + 1, 0);

		// Now free up the buffers
		// Flush and clear
		log.tracef("Flushing and clearing...");
		// Empty text with the final flag 1 flushes the remaining audio through the callback before
		// the channel closes.
		cerevoice_eng.CPRCEN_engine_channel_speak(engine, chanHandle, "", 0, 1);

		// Close the channel
		log.tracef("Closing the channel");
		cerevoice_eng.CPRCEN_engine_channel_close(engine, chanHandle);
		
		
		log.debugf("Finished rendering in %s", FormatUtil.formatDurationSince(start));
		
		// 16-bit signed mono, big-endian, matching the high-byte-first order written in Callback.
		// The frame count is left unspecified.
		AudioFormat fmt = new AudioFormat(sampleRate, 16, 1, true, true);
		return new AudioInputStream(new BufferedInputStream(new ByteArrayInputStream(out.toByteArray())), fmt, AudioSystem.NOT_SPECIFIED); 
	}

	
	protected static class CereCallback extends TtsEngineCallback {
		
		ByteArrayOutputStream out;
		
		public CereCallback(ByteArrayOutputStream out) {
			this.out = out;
		}
		
	    public void Callback(SWIGTYPE_p_CPRC_abuf abuf) {
	        final int sz = cerevoice_eng.CPRC_abuf_wav_sz(abuf);
	        byte[] b = new byte[sz*2];
	        for (int i=0; i<sz; i++) {
	            short s = cerevoice_eng.CPRC_abuf_wav(abuf, i);
	            // Each sample is written high byte first: 0x1234 becomes 0x12, 0x34.
	            b[i*2] = (byte) ((s & 0xFF00) >> 8);
	            b[i*2+1] = (byte) (s & 0x00FF);
	        }
	        out.write(b, 0, sz*2);
		}
	}
}

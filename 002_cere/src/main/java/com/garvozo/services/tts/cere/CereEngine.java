/*
 * Keeps one native CereProc engine handle and the voices loaded into it, keyed by a descriptor
 * parsed from strings such as en_us_name. registerVoice loads a voice into the native engine, then
 * stores it in a wrapper that follows that voice's own license state. getTalker returns a talker
 * that looks the wrapper up once, wraps text in SSML and renders it through the native engine.
 * shutdown unloads each voice and removes its listener, then deletes the engine handle.
 */
package com.garvozo.services.tts.cere;

import com.cereproc.cerevoice_eng.CPRC_VOICE_LOAD_TYPE;
import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.cereproc.cerevoice_eng.cerevoice_eng;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;

import org.apache.commons.lang3.LocaleUtils;

public class CereEngine implements TTSEngine {
	
	public static final String CERE_ID = "cere"; 
	
	private final GatewayContext context;
	/**
	 * Native engine handle shared by every CereVoice; shutdown sets it to null once it has been
	 * deleted.
	 */
	private SWIGTYPE_p_CPRCEN_engine instance;
	
	/**
	 * Registered voices by parsed descriptor; getSupportedVoices returns a copy of this key set.
	 */
	private final Map<TTSVoiceDescriptor, VoiceWrapper> voices = new HashMap<>();
	
	private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.TTS.PrimaryEngine.Renderer");
	
	public CereEngine(GatewayContext context, SWIGTYPE_p_CPRCEN_engine instance) {
		this.context = context;
		this.instance = instance;
	}
	
	public String getId() {
		return CERE_ID;
	}

	public void initialize() throws Exception {
		
	}
	
	/**
	 * Generates a voice descriptor based on a given descriptor string. Assumes that the voicedescriptor is of the form [locale]_[name].
	 * @param voiceDesc Voice descriptor, for example "en_us_name". 
	 * @return the descriptor with the parsed locale and name
	 */
	protected TTSVoiceDescriptor getDescriptorFor(String voiceDesc) {
		// For 'en_us_name' the last '_' is at 5, giving name 'name' and locale 'en_us'; the first
		// '_' in that locale is at 2, so it becomes 'en_US'. A string with no '_', or with only a
		// leading one, fails the check below.
		int ndx = voiceDesc.lastIndexOf('_');
		if(ndx > 0) {
			String name = voiceDesc.substring(ndx + 1);
			String locale = voiceDesc.substring(0, ndx);
			// Only the first '_' splits language from region; a locale part such as 'en' is passed
			// on unchanged.
			ndx = locale.indexOf('_');
			if(ndx > 0) {
				// en_us -> en_US
				locale = locale.substring(0, ndx) + "_" + locale.substring(ndx + 1).toUpperCase();
			}
			
			// LocaleUtils.toLocale throws IllegalArgumentException if the locale part is not a
			// valid locale form.
			return new TTSVoiceDescriptor(getId(), LocaleUtils.toLocale(locale), name);
		} else {
			throw new IllegalArgumentException(String.format("Voice descriptor '%s' does not follow expected pattern of '{locale}_{name}'", voiceDesc));
		}
		
	}
	
	public void registerVoice(String voiceDesc, String voicePath, String licensePath) throws Exception {
		// Description must conform to the form [locale]_[name]. 
		
		TTSVoiceDescriptor desc = getDescriptorFor(voiceDesc);
		
		// The voice keeps only the name part, 'name' in the example above; CereRenderer opens its
		// channel with that name.
		CereVoice cereVoice = new CereVoice(desc.getName());
		cereVoice.init(voicePath, licensePath);
		
		// put replaces any wrapper already mapped to an equal descriptor, and the replaced one is
		// shut down. Nothing is mapped if init threw.
		VoiceWrapper replaced = voices.put(desc, new VoiceWrapper(voiceDesc, cereVoice));
		if(replaced != null) {
			replaced.shutdown();
		}
	}

	public void unregisterVoice(String voiceDesc) {
		// The key is found with the same parsing as registration, so a malformed string throws
		// here too; an unknown voice is ignored.
		VoiceWrapper v = voices.remove(getDescriptorFor(voiceDesc));
		if(v != null) {
			v.shutdown();
		}
	}
	
	public void shutdown() {
		// Each voice is unloaded and its license listener removed in VoiceWrapper.shutdown before
		// the map is cleared.
		for(VoiceWrapper v : voices.values()) {
			v.shutdown();
		}
		voices.clear();
		
		if(instance != null) {
			try {
				// The voices were unloaded above while the handle was still valid. Delete errors
				// are logged rather than thrown, and the handle is cleared either way.
				cerevoice_eng.CPRCEN_engine_delete(instance);
			} catch(Exception e) {
				log.error("Error unloading engine.", e);
			}
			instance = null;
		}
	}
	
	/**
	 * Unload failures are logged, so one failing voice does not stop the shutdown of the others or
	 * of the engine.
	 */
	protected void shutdown(CereVoice voice) {
		try {
			voice.unload();
		} catch(Exception e) {
			log.error("Error unloading voice '" + voice.getName() + "'", e);
		}
	}

	public List<TTSVoiceDescriptor> getSupportedVoices() {
		return new ArrayList<TTSVoiceDescriptor>(voices.keySet());
	}

	public TTSTalker getTalker(TTSVoiceDescriptor desc) {
		return new CereTalker(desc);
	}
	
	/**
	 * A talker looks up its wrapper only once, when it is created; registering or unregistering
	 * the voice afterwards does not change which wrapper, if any, it uses.
	 */
	protected class CereTalker implements TTSTalker {

		TTSVoiceDescriptor desc;
		VoiceWrapper voice;
		TTSSpeed speed = TTSSpeed.Normal;
		
		public CereTalker(TTSVoiceDescriptor desc) {
			this.desc = desc;
			this.voice = voices.get(desc);
		}

		public boolean isAvailable() {
			return voice != null && !voice.isTrialExpired();
		}

		/**
		 * A missing voice and an expired per-voice trial are reported separately; the module-wide
		 * license is checked by CereSystem.getTalker before a talker is handed out.
		 */
		public AudioInputStream render(String value) throws Exception {
			if(voice == null) {
				throw new Exception(String.format("The TTS voice '%s' is not currently available.", desc));
			}
			
			if(voice.isTrialExpired()) {
				throw new Exception(String.format("Voice '%s' is not licensed, and the demo period is currently expired.", desc.getName()));
			}

			
			String toRender = normalizeText(value);
			
			if(log.isDebugEnabled()) {
				log.debug(String.format("Rendering text: '%s'", toRender));
			}
			return voice.getVoice().render(toRender);
		}
		
		protected String normalizeText(String value) {
			// Null, and text already starting with <speak>, pass through unchanged. Otherwise 'hi'
			// at Normal speed becomes '<speak>hi</speak>', and at any other speed the text is also
			// wrapped in a prosody element whose rate comes from toSSMLValue.
			if(value != null && !value.startsWith("<speak>")) {
				final StringBuilder ret = new StringBuilder();
				ret.append("<speak>");
				if(speed != TTSSpeed.Normal) {
					ret.append("<prosody rate='").append(speed.toSSMLValue()).append("'>");
				}
				ret.append(value);
				
				// Finish off this text
				if(speed != TTSSpeed.Normal) {
					ret.append("</prosody>");
				}
				ret.append("</speak>");
				
				value = ret.toString();
			}
			return value;
		}

		@Deprecated
		public void setDesiredSpeed(TTSSpeed speed) {
			// A null speed is ignored, so the previous speed stays.
			if(speed != null) { 
				this.speed = speed;
			} 
		}

	}
	
	/**
	 * Pairs a loaded voice with the license state of its own module id, and keeps that state
	 * current through the license manager until shutdown removes the listener.
	 */
	protected class VoiceWrapper implements LicenseStateUpdateListener {
		
		private final CereVoice voice;
		private LicenseState license;
		private final String moduleId;
		
		public VoiceWrapper(String voiceDesc, CereVoice voice) {
			this.voice = voice;
			// For 'en_US_Name' the id is 'ia.voice.en_us_name'.
			this.moduleId = "ia.voice." + voiceDesc.toLowerCase();
			
			LicenseManager licenseManager = context.getLicenseManager();
			// The current state is read before the listener is added, so the wrapper has a value
			// even if no update event ever arrives.
			setLicense(licenseManager.getLicenseState(moduleId));
			
			licenseManager.addLicenseStateUpdateListener(moduleId, this);
		}
		
		public CereVoice getVoice() {
			return voice;
		}
		
		public synchronized boolean isTrialExpired() {
			// && binds tighter than ||. A null license counts as expired; otherwise only a Trial
			// license whose trial has ended does, and any other mode is usable.
			return license == null || license.getLicenseMode() == LicenseMode.Trial && license.isTrialExpired();
		}

		public void licenseStateUpdated(LicenseStateUpdateEvent e) {
			setLicense(e.getLicenseState());
		}
		
		/**
		 * Synchronized with isTrialExpired, since updates arrive through the listener while
		 * renders check the value.
		 */
		public synchronized void setLicense(LicenseState license) {
			this.license = license;
			log.debugf("License for '%s' updated to '%s'", moduleId, license);
		}
		
		public void shutdown() {
			// The engine logs unload errors instead of throwing them, so the listener below is
			// still removed.
			CereEngine.this.shutdown(voice);
			
			context.getLicenseManager().removeLicenseStateUpdateListener(moduleId, this);

		}
	}
	
	protected class CereVoice {
		String name;
		/**
		 * Stays -1 until a load succeeds, so unload skips a voice that never loaded.
		 */
		int index = -1;
		
		public CereVoice(String name) {
			this.name = name;
		}
		
		public void init(String voicePath, String licensePath) throws Exception {
			int res = cerevoice_eng.CPRCEN_engine_load_voice(instance, licensePath, "", voicePath, CPRC_VOICE_LOAD_TYPE.CPRC_VOICE_LOAD);
			// The native load call reports failure as 0.
			if(res == 0) {
				throw new Exception(String.format("Unable to load voice from '%s', result code: %s", voicePath, res));
			}
			// The new voice is taken to be the last in the engine's list; with two voices loaded,
			// its index is 1.
			index = cerevoice_eng.CPRCEN_engine_get_voice_count(instance) - 1;
		}
		
		public String getName() {
			return name;
		}
		
		public AudioInputStream render(String text) throws Exception {
			return new CereRenderer(name).render(instance, text);
		}
		
		public void unload() throws Exception {
			if(index >= 0) {
				cerevoice_eng.CPRCEN_engine_unload_voice(instance, index);
			}
		}
	}

}

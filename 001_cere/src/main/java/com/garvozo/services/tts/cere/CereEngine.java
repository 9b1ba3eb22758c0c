/*
 * Loads speech voices into one native engine handle and hands out talkers that turn text into
 * audio. registerVoice parses a "{locale}_{name}" descriptor, loads the voice into the engine and
 * stores it in the voices map under that descriptor, wrapped with a listener that tracks the
 * voice's own license state. getTalker looks a voice up in that map, and its render wraps plain
 * text in SSML and passes it to the shared CereRenderer against the same engine handle. shutdown
 * unloads every voice and then deletes the engine.
 */
package com.garvozo.services.tts.cere;

import com.cereproc.cerevoice_eng.CPRC_VOICE_LOAD_TYPE;
import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.cereproc.cerevoice_eng.cerevoice_eng;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CereEngine implements TTSEngine {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("alarm.Notification.TTS.PrimaryEngine.Renderer");

    static final String CERE_ID = "cere";

    private final GatewayContext context;
    /**
     * Each wrapper value owns its loaded voice and its license listener.
     */
    private final Map<TTSVoiceDescriptor, VoiceWrapper> voices = new HashMap<>();

    /**
     * Native engine handle used by every voice load, unload and render; shutdown sets it to null.
     */
    private SWIGTYPE_p_CPRCEN_engine instance;

    public CereEngine(GatewayContext context, SWIGTYPE_p_CPRCEN_engine instance) {
        this.context = context;
        this.instance = instance;
    }

    public String getId() {
        return CERE_ID;
    }

    public void initialize() {

    }

    /**
     * Converts a 'voice descriptor' which is presumed to be in the format of: {locale}_{name}
     * into a {@link TTSVoiceDescriptor}.
     */
    protected TTSVoiceDescriptor getDescriptorFor(@NotNull String voiceDesc) {
        // Example "en_gb_heather": the last underscore is at index 5, so name is "heather" and
        // locale is "en_gb". An index of -1 (no underscore) or 0 (leading underscore) is rejected.
        int ndx = voiceDesc.lastIndexOf('_');
        if (ndx <= 0) {
            throw new IllegalArgumentException(
                    "Voice descriptor '%s' does not follow expected pattern of '{locale}_{name}'".formatted(voiceDesc));
        }

        String name = voiceDesc.substring(ndx + 1);
        String locale = voiceDesc.substring(0, ndx);

        ndx = locale.indexOf('_');
        // Upper-cases everything after the first underscore, so "en_gb" becomes "en_GB" before
        // LocaleUtils parses it.
        if (ndx > 0) {
            locale = locale.substring(0, ndx) + "_" + locale.substring(ndx + 1).toUpperCase();
        }

        return new TTSVoiceDescriptor(getId(), LocaleUtils.toLocale(locale), name);
    }

    @Override
    public void registerVoice(String voiceDesc, String voicePath, String licensePath) throws Exception {
        // Parsing runs outside the try, so a malformed descriptor throws to the caller instead of
        // being logged.
        TTSVoiceDescriptor ttsVoiceDescriptor = getDescriptorFor(voiceDesc);
        try {
            CereVoice cereVoice = new CereVoice(ttsVoiceDescriptor.getName());
            // init throws a plain Exception on failure, which the catch below does not cover, so
            // the exception propagates and the map keeps any earlier entry.
            cereVoice.init(voicePath, licensePath);
            // Re-registering the same descriptor replaces the map entry and shuts the old voice down.
            VoiceWrapper replaced = voices.put(ttsVoiceDescriptor, new VoiceWrapper(voiceDesc, cereVoice));
            if (replaced != null) {
                replaced.shutdown();
            }
        } catch (IllegalArgumentException e) {
            LOG.errorf("Error registering voice '%s', it will not be usable",
                    ttsVoiceDescriptor.getName(), e);
        }
    }

    @Override
    public void unregisterVoice(String voiceDesc) {
        // An unknown descriptor is ignored, but a malformed one throws from getDescriptorFor.
        VoiceWrapper voiceWrapper = voices.remove(getDescriptorFor(voiceDesc));
        if (voiceWrapper != null) {
            voiceWrapper.shutdown();
        }
    }

    public void shutdown() {
        // Shuts each voice down and clears the map before deleting the engine. Nulling instance
        // afterwards makes a second shutdown a no-op.
        voices.values().forEach(VoiceWrapper::shutdown);
        voices.clear();

        if (instance != null) {
            try {
                cerevoice_eng.CPRCEN_engine_delete(instance);
            } catch (Exception e) {
                LOG.error("Error unloading engine.", e);
            }

            instance = null;
        }
    }

    protected void shutdown(CereVoice voice) {
        // Failures are logged, not thrown, so one voice failing cannot stop the rest from
        // unloading or stop the listener removal that follows.
        try {
            voice.unload();
        } catch (Exception e) {
            LOG.errorf("Error unloading voice '%s'", voice.getName(), e);
        }
    }

    public List<TTSVoiceDescriptor> getSupportedVoices() {
        // Returns a copy, so callers cannot change the registered set.
        return new ArrayList<>(voices.keySet());
    }

    public TTSTalker getTalker(TTSVoiceDescriptor desc) {
        return new CereTalker(desc);
    }

    protected class CereTalker implements TTSTalker {
        private final TTSVoiceDescriptor desc;
        private final VoiceWrapper voice;
        private TTSSpeed speed = TTSSpeed.Normal;

        public CereTalker(TTSVoiceDescriptor desc) {
            this.desc = desc;
            // The voice is looked up once. Registering or unregistering later does not change what
            // an existing talker uses, and an unknown descriptor leaves it null.
            this.voice = voices.get(desc);
        }

        /**
         * @return whether the voice has been identified as being available, AND it is properly licensed
         */
        @Override
        public boolean isAvailable() {
            return voice != null && !voice.isTrialExpired();
        }

        @Override
        public AudioInputStream render(@Nullable String value) throws Exception {
            // A missing voice and an expired trial are reported with different exception types.
            if (voice == null) {
                throw new Exception("The TTS voice '%s' is not currently available.".formatted(desc));
            } else if (voice.isTrialExpired()) {
                throw new IllegalStateException(
                        "Voice '%s' is not licensed, and the demo period is currently expired."
                                .formatted(desc.getName())
                );
            }

            String toRender = normalizeText(value);
            LOG.debugf("Rendering text: '%s'", toRender);
            return voice.getVoice().render(toRender);
        }

        protected String normalizeText(String value) {
            // Text that already starts with "<speak>" is passed on unchanged, so the speed setting
            // is ignored for it. Null also passes through.
            if (value == null || value.startsWith("<speak>")) {
                return value;
            } else {
                // Normal speed yields just "<speak>text</speak>". Any other speed adds a prosody
                // element whose rate is speed.toSSMLValue().
                return "<speak>" +
                        (speed != TTSSpeed.Normal ? "<prosody rate='" + speed.toSSMLValue() + "'>" : "") +
                        value +
                        (speed != TTSSpeed.Normal ? "</prosody>" : "") +
                        "</speak>";
            }
        }

        @Deprecated
        public void setDesiredSpeed(@Nullable TTSSpeed speed) {
            // Null keeps the previous speed.
            if (speed != null) {
                this.speed = speed;
            }
        }

    }

    protected class VoiceWrapper implements LicenseStateUpdateListener {

        private final CereVoice voice;
        private LicenseState license;
        private final String moduleId;

        public VoiceWrapper(String voiceDesc, CereVoice voice) {
            this.voice = voice;
            // Example: descriptor "en_GB_heather" gives module id "ia.voice.en_gb_heather".
            this.moduleId = "ia.voice." + voiceDesc.toLowerCase();

            LicenseManager licenseManager = context.getLicenseManager();
            // Reads the current state before subscribing, so isTrialExpired has a value from the
            // start. Later changes arrive through licenseStateUpdated.
            setLicense(licenseManager.getLicenseState(moduleId));
            licenseManager.addLicenseStateUpdateListener(moduleId, this);
        }

        public CereVoice getVoice() {
            return voice;
        }

        public synchronized boolean isTrialExpired() {
            // A missing license state counts as expired, so the voice stays unavailable until a
            // state arrives.
            return license == null || license.isTrialExpired();
        }

        @Override
        public void licenseStateUpdated(LicenseStateUpdateEvent e) {
            setLicense(e.getLicenseState());
        }

        /**
         * Synchronized like isTrialExpired, so the license is read and written under the wrapper's
         * lock.
         */
        public synchronized void setLicense(LicenseState license) {
            this.license = license;
            LOG.debugf("License for '%s' updated to '%s'", moduleId, license);
        }

        public void shutdown() {
            // Unloads through the engine's shutdown(CereVoice), which logs rather than throws,
            // then stops listening for license changes.
            CereEngine.this.shutdown(voice);
            context.getLicenseManager().removeLicenseStateUpdateListener(moduleId, this);
        }
    }

    protected class CereVoice {
        private final String name;
        /**
         * Stays -1 until init succeeds, so unload skips a voice that never loaded.
         */
        private int index = -1;

        private CereVoice(String name) {
            this.name = name;
        }

        public void init(String voicePath, String licensePath) throws Exception {
            int resultCode = cerevoice_eng.CPRCEN_engine_load_voice(
                    instance,
                    voicePath,
                    "",
                    CPRC_VOICE_LOAD_TYPE.CPRC_VOICE_LOAD,
                    licensePath,
                    "",
                    "",
                    "");

            // The engine reports a failed load as 0, which is turned into an exception naming the
            // voice and the path.
            if (resultCode == 0) {
                throw new Exception("Failed to initialize voice '%s' from '%s'. Error code: %s".formatted(
                        name,
                        voicePath,
                        resultCode));
            }

            // Takes the engine's last voice slot as this voice's index.
            index = cerevoice_eng.CPRCEN_engine_get_voice_count(instance) - 1;
        }

        public String getName() {
            return name;
        }

        public AudioInputStream render(String text) throws Exception {
            CereRenderer renderer = CereRenderer.getInstance();
            // Only the voice name is set, and build turns the unset language and region into empty
            // strings.
            CereRendererProps props = CereRendererProps.newBuilder().voiceName(name).build();
            return renderer.render(instance, props, text);
        }

        public void unload() {
            if (index >= 0) {
                cerevoice_eng.CPRCEN_engine_unload_voice(instance, index);
            }
        }
    }
}

/*
 * Runs one part's module end to end from the command line. It builds a gateway context on a new
 * temp directory with a ready TTSEngineManager, then sets up and starts CereModuleHook and
 * registers the voice through CereVoiceManager. It then finds that voice among the engine's voices
 * and renders the text to a WAV file. Shutdown runs in finally, even when registration or
 * rendering throws.
 */
package com.garvozo.services.tts.cere.example;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSEngineDescriptor;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;
import com.garvozo.services.tts.cere.CereModuleHook;
import com.garvozo.services.tts.cere.CereVoiceManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Plays the gateway host for one part of the plug-in (whichever is on the class path): runs its
 * module, registers a voice as a voice plug-in does, and speaks a text into a WAV file.
 */
public class ExampleHost {
    public static void main(String[] args) throws Exception {
        // Four arguments are required. The fifth, the speed, is optional, and its name must match
        // a TTSSpeed constant exactly, such as ExtraSlow.
        if (args.length < 4) {
            throw new IllegalArgumentException("Arguments: voice-descriptor text output.wav voice-file[,other-files] [speed]");
        }
        String voiceDesc = args[0];
        File output = new File(args[2]);
        List<URL> files = new ArrayList<>();
        // Each comma-separated path becomes one URL, in order; for example,
        // heather.voice,license.lic gives two.
        for (String file : args[3].split(",")) {
            files.add(new File(file).toURI().toURL());
        }
        if (files.size() == 1) {
            // 002_cere takes a null second file as the system license; 001_cere skips it.
            files.add(null);
        }

        GatewayContext context = new GatewayContext(Files.createTempDirectory("gateway").toFile());
        ModuleServicesManager services = context.getModuleServicesManager();
        TTSEngineManager ttsManager = new TTSEngineManager();
        services.registerService(TTSEngineManager.class, ttsManager);
        services.notifyServiceReady(ttsManager);

        CereModuleHook hook = new CereModuleHook();
        hook.setup(context);
        // Startup comes before registerVoice, since a voice registered before startup is not
        // listed afterwards.
        hook.startup(context.getLicenseManager().getLicenseState("com.garvozo.ceretts"));
        try {
            ((CereVoiceManager) services.getService(CereVoiceManager.class)).registerVoice(voiceDesc, files);

            TTSEngineDescriptor descriptor = ttsManager.getEngineDescriptor("cere");
            TTSEngine engine = descriptor.getEngine();
            System.out.printf("Engine registered: %s (%s)%n", descriptor.getId(), descriptor.getDisplayName());
            System.out.println("Supported voices: " + engine.getSupportedVoices());

            // Matching rebuilds the descriptor: Locale.US prints as en_US, so "en_US" + "_" +
            // "heather" matches en_US_heather or en_us_heather, since the comparison ignores case.
            TTSVoiceDescriptor voice = engine.getSupportedVoices().stream()
                    .filter(v -> (v.getLocale() + "_" + v.getName()).equalsIgnoreCase(voiceDesc))
                    .findFirst()
                    .orElse(null);
            // A failed registration throws nothing and just leaves the voice unlisted, for example
            // when given a bad file or a descriptor without a locale, so it shows up here.
            if (voice == null) {
                throw new IllegalStateException("Voice '%s' was not registered".formatted(voiceDesc));
            }

            TTSTalker talker = engine.getTalker(voice);
            if (args.length > 4) {
                talker.setDesiredSpeed(TTSSpeed.valueOf(args[4]));
            }
            try (AudioInputStream audio = talker.render(args[1])) {
                // The returned count covers the whole WAV file, header included.
                int bytes = AudioSystem.write(audio, AudioFileFormat.Type.WAVE, output);
                System.out.printf("Wrote %s: %d bytes, %s Hz%n", output, bytes, audio.getFormat().getSampleRate());
            }
        } finally {
            hook.shutdown();
        }
    }
}

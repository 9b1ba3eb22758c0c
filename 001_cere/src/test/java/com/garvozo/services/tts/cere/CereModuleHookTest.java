/*
 * Drives CereModuleHook the way the gateway host does. Each test builds a fresh GatewayContext on
 * a JUnit temp directory, registers a ready TTSEngineManager and sets the hook up, and tearDown
 * shuts the hook down. Helpers chain startup, voice registration through the CereVoiceManager
 * service and lookup of the "cere" engine, so most tests begin with a talker for HEATHER. The
 * tests check copied files, listed voices, rendered PCM, speed, module and voice trials,
 * unregistering and shutdown. They then check the narrower rules: platform checks, descriptor
 * parsing, failed registrations, SSML wrapping and how the callback joins audio blocks.
 */
package com.garvozo.services.tts.cere;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_abuf;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the part does, run through CereModuleHook as the host runs it, then the rules and error
 * paths it rests on.
 */
class CereModuleHookTest {
    /**
     * This is the locale_name form that registerVoice takes. The tests expect the engine to parse
     * it into HEATHER, and its lower-cased form en_us_heather keys the voice's trial.
     */
    private static final String VOICE = "en_US_heather";
    private static final TTSVoiceDescriptor HEATHER = new TTSVoiceDescriptor("cere", Locale.US, "heather");

    /**
     * JUnit gives each test a new empty directory, which serves as the gateway's home. Startup and
     * registration copy files under its cere/ folder.
     */
    @TempDir
    File temp;
    private GatewayContext context;
    private TTSEngineManager ttsManager;
    private CereModuleHook hook;

    /**
     * The TTS manager is registered and marked ready before the hook's setup, so it is in place
     * when startup adds the engine. Setup alone already publishes CereVoiceManager, but no engine.
     */
    @BeforeEach
    void setUp() {
        context = new GatewayContext(temp);
        ttsManager = new TTSEngineManager();
        services().registerService(TTSEngineManager.class, ttsManager);
        services().notifyServiceReady(ttsManager);
        hook = new CereModuleHook();
        hook.setup(context);
    }

    /**
     * This runs after every test, including shutdownLeavesTtsManagerAndDeletesEngine, which has
     * already shut the hook down, so a second shutdown must not throw.
     */
    @AfterEach
    void tearDown() {
        hook.shutdown();
    }

    private ModuleServicesManager services() {
        return context.getModuleServicesManager();
    }

    private CereVoiceManager voiceManager() {
        return (CereVoiceManager) services().getService(CereVoiceManager.class);
    }

    /**
     * Starts the hook with the license state the context's license manager holds for the module
     * id. Expiring that trial later changes what getTalker returns.
     */
    private void startup() {
        hook.startup(context.getLicenseManager().getLicenseState(CereModuleHook.MODULE_ID));
    }

    /**
     * Before startup the manager holds no "cere" descriptor, so this throws NullPointerException.
     */
    private TTSEngine engine() {
        return ttsManager.getEngineDescriptor("cere").getEngine();
    }

    /**
     * A voice registered before startup is not listed afterwards (see
     * failedRegistrationsLeaveVoiceUnlisted), so startup must come first.
     */
    private TTSTalker startWithVoice() throws Exception {
        startup();
        voiceManager().registerVoice(VOICE, List.of(voiceFile()));
        return engine().getTalker(HEATHER);
    }

    /**
     * The path is relative and resolves against the working directory, so the tests must run from
     * the part's own directory.
     */
    private static URL voiceFile() throws Exception {
        return new File("../stubs/voices/heather.voice").toURI().toURL();
    }

    private static byte[] render(TTSTalker talker, String text) throws Exception {
        try (AudioInputStream audio = talker.render(text)) {
            return audio.readAllBytes();
        }
    }

    /**
     * Before startup the voice service exists but no engine is registered. After it, the license
     * and native library sit under temp/cere, the registered engine is the hook's own system
     * object, and it lists no voices yet.
     */
    @Test
    void startupCopiesFilesLoadsEngineAndRegistersIt() {
        assertNotNull(voiceManager());
        assertNull(ttsManager.getEngineDescriptor("cere"));
        startup();
        assertTrue(new File(temp, "cere/licenses/license.lic").isFile());
        assertTrue(new File(temp, "cere/libcerevoice_eng.so").isFile());
        assertSame(hook.system, engine());
        assertEquals(List.of(), engine().getSupportedVoices());
    }

    @Test
    void registeredVoiceIsCopiedAndListed() throws Exception {
        startWithVoice();
        assertTrue(new File(temp, "cere/voices/heather.voice").isFile());
        assertEquals(List.of(HEATHER), engine().getSupportedVoices());
    }

    /**
     * The format is 22050 Hz, 16-bit, mono, signed and big-endian, so one second is 22050 × 2 =
     * 44100 bytes and 22050 bytes is half a second. A longer sentence must give more bytes.
     */
    @Test
    void renderSpeaksTheTextAsBigEndianPcm() throws Exception {
        TTSTalker talker = startWithVoice();
        assertTrue(talker.isAvailable());
        byte[] hello;
        try (AudioInputStream audio = talker.render("Hello world")) {
            assertTrue(audio.getFormat().matches(new AudioFormat(22050, 16, 1, true, true)));
            hello = audio.readAllBytes();
        }
        assertTrue(hello.length > 22050, "half a second of speech at least");
        assertTrue(render(talker, "Hello world, and a good morning to all of you").length > hello.length);
    }

    /**
     * ExtraSlow must make the same text longer than the default speed does.
     */
    @Test
    void slowerSpeedGivesLongerAudio() throws Exception {
        TTSTalker talker = startWithVoice();
        int normal = render(talker, "Hello world").length;
        talker.setDesiredSpeed(TTSSpeed.ExtraSlow);
        assertTrue(render(talker, "Hello world").length > normal);
    }

    /**
     * Once the module trial expires, getTalker returns null outright; an unknown voice, by
     * contrast, gives an unavailable talker.
     */
    @Test
    void expiredModuleTrialGivesNoTalker() throws Exception {
        assertNotNull(startWithVoice());
        context.getLicenseManager().expireTrial(CereModuleHook.MODULE_ID);
        assertNull(engine().getTalker(HEATHER));
    }

    /**
     * The voice trial is keyed by "ia.voice." plus the lower-cased descriptor. Expiring it leaves
     * the talker in place but unavailable, and render throws IllegalStateException.
     */
    @Test
    void expiredVoiceTrialMakesTalkerUnavailable() throws Exception {
        TTSTalker talker = startWithVoice();
        context.getLicenseManager().expireTrial("ia.voice.en_us_heather");
        assertFalse(talker.isAvailable());
        assertThrows(IllegalStateException.class, () -> talker.render("Hello"));
    }

    /**
     * A talker taken before unregistering outlives the voice, but rendering then fails because no
     * channel opens for it.
     */
    @Test
    void unregisteredVoiceIsUnlistedAndUnloaded() throws Exception {
        TTSTalker talker = startWithVoice();
        voiceManager().unregisterVoice(VOICE);
        assertEquals(List.of(), engine().getSupportedVoices());
        Exception e = assertThrows(Exception.class, () -> talker.render("Hello"));
        assertEquals("Unable to open default tts channel!", e.getMessage());
    }

    @Test
    void shutdownLeavesTtsManagerAndDeletesEngine() throws Exception {
        TTSTalker talker = startWithVoice();
        hook.shutdown();
        assertNull(ttsManager.getEngineDescriptor("cere"));
        assertNull(voiceManager());
        assertThrows(Exception.class, () -> talker.render("Hello"));
    }

    /**
     * Startup reads os.arch, so faking x86 makes it throw IllegalStateException whose cause names
     * LINUX_X86. System properties are JVM-wide, so finally restores the real value for later
     * tests.
     */
    @Test
    void platformsComeFromTheTable() {
        assertTrue(hook.system.supportsPlatform(Platform.LINUX_X64));
        assertFalse(hook.system.supportsPlatform(Platform.LINUX_X86));
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "x86");
        try {
            Exception e = assertThrows(IllegalStateException.class, this::startup);
            assertEquals("This module does not currently support the platform 'LINUX_X86'", e.getCause().getMessage());
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    /**
     * Parsing needs no started engine. A bare name throws IllegalArgumentException, while
     * en_us_heather equals HEATHER with Locale.US, so a voice registered as "heather" is not
     * listed.
     */
    @Test
    void descriptorNeedsLocaleAndName() throws Exception {
        CereEngine engine = new CereEngine(context, null);
        assertThrows(IllegalArgumentException.class, () -> engine.getDescriptorFor("heather"));
        assertEquals(HEATHER, engine.getDescriptorFor("en_us_heather"));
        startup();
        voiceManager().registerVoice("heather", List.of(voiceFile()));
        assertEquals(List.of(), engine().getSupportedVoices());
    }

    /**
     * None of these three registrations may list the voice: one made before startup, one with no
     * files, and one whose only file is a license.
     */
    @Test
    void failedRegistrationsLeaveVoiceUnlisted() throws Exception {
        voiceManager().registerVoice(VOICE, List.of(voiceFile()));
        startup();
        voiceManager().registerVoice(VOICE, List.of());
        voiceManager().registerVoice(VOICE, List.of(getClass().getResource("/native/common/license.lic")));
        assertEquals(List.of(), engine().getSupportedVoices());
    }

    /**
     * getTalker still returns a talker for a voice never registered; it reports unavailable and
     * render throws.
     */
    @Test
    void talkerForUnknownVoiceIsUnavailable() {
        startup();
        TTSTalker talker = engine().getTalker(HEATHER);
        assertFalse(talker.isAvailable());
        assertThrows(Exception.class, () -> talker.render("Hello"));
    }

    /**
     * normalizeText wraps plain text in speak and adds a prosody rate at Slow, so hi becomes the
     * first string. Text already in speak comes back unchanged, with no prosody even at Slow.
     */
    @Test
    void textIsWrappedInSpeakOnce() {
        CereEngine.CereTalker talker = (CereEngine.CereTalker) new CereEngine(context, null).getTalker(HEATHER);
        talker.setDesiredSpeed(TTSSpeed.Slow);
        assertEquals("<speak><prosody rate='slow'>hi</prosody></speak>", talker.normalizeText("hi"));
        assertEquals("<speak>hi</speak>", talker.normalizeText("<speak>hi</speak>"));
    }

    /**
     * Each Callback appends its samples as big-endian bytes, and getCallbackBytes returns all of
     * them in order. For example, 0x0102 gives 1, 2; -2 (0xFFFE) gives -1, -2; and 0x0304 gives 3,
     * 4. reset empties the bytes gathered here.
     */
    @Test
    void callbackHandsOutJustTheBytesWritten() {
        CereCallback callback = CereCallback.getInstance();
        callback.Callback(new SWIGTYPE_p_CPRC_abuf(new short[] {0x0102, -2}));
        callback.Callback(new SWIGTYPE_p_CPRC_abuf(new short[] {0x0304}));
        assertArrayEquals(new byte[] {1, 2, -1, -2, 3, 4}, callback.getCallbackBytes());
        callback.reset();
    }
}

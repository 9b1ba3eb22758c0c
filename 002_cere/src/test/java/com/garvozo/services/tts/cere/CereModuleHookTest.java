/*
 * Drives CereModuleHook the way the gateway host does. Each test gets a fresh GatewayContext on a
 * JUnit temp directory with a ready TTSEngineManager, and the hook is set up before the test and
 * shut down after it. register hands a voice file plus a second URL, the voice's license or null,
 * to the CereVoiceManager service. startWithVoice chains startup, a registration with a null
 * license and a talker for HEATHER. The tests cover copied files, listed voices, PCM rendering,
 * speed, trials, unregistering and shutdown, then platform checks, descriptor parsing, failed
 * registrations and SSML wrapping.
 */
package com.garvozo.services.tts.cere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.Arrays;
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
	 * This is the locale_name form that registerVoice takes. The lower-cased form en_us_heather
	 * keys the voice's trial.
	 */
	private static final String VOICE = "en_US_heather";
	private static final TTSVoiceDescriptor HEATHER = new TTSVoiceDescriptor("cere", Locale.US, "heather");

	/**
	 * JUnit gives each test a new empty directory as the gateway home. Startup copies the license
	 * and native library straight into it, and voices go under voices/.
	 */
	@TempDir
	File temp;
	private GatewayContext context;
	private TTSEngineManager ttsManager;
	private CereModuleHook hook;

	/**
	 * The TTS manager is registered and marked ready before setup, so it is in place when startup
	 * adds the engine to it.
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
	 * This also runs after shutdownLeavesTtsManagerAndDeletesEngine has shut the hook down, so a
	 * second shutdown must not throw.
	 */
	@AfterEach
	void tearDown() {
		hook.shutdown();
	}

	private ModuleServicesManager services() {
		return context.getModuleServicesManager();
	}

	private void startup() {
		hook.startup(context.getLicenseManager().getLicenseState(CereModuleHook.MODULE_ID));
	}

	/**
	 * This uses Arrays.asList rather than List.of, since the second URL is often null and List.of
	 * rejects null elements.
	 */
	private void register(URL... files) {
		((CereVoiceManager) services().getService(CereVoiceManager.class)).registerVoice(VOICE, Arrays.asList(files));
	}

	/**
	 * Before startup there is no "cere" descriptor, so this throws NullPointerException.
	 */
	private TTSEngine engine() {
		return ttsManager.getEngineDescriptor("cere").getEngine();
	}

	/**
	 * Registers after startup, with null as the second file so the voice loads without a license
	 * of its own.
	 */
	private TTSTalker startWithVoice() throws Exception {
		startup();
		register(voiceFile(), null);
		return engine().getTalker(HEATHER);
	}

	/**
	 * The path is relative and resolves against the working directory, so the tests must run from
	 * the part's own directory.
	 */
	private static URL voiceFile() throws Exception {
		return new File("../stubs/voices/heather.voice").toURI().toURL();
	}

	private URL licenseFile() {
		return getClass().getResource("/native/common/license.lic");
	}

	private static byte[] render(TTSTalker talker, String text) throws Exception {
		try (AudioInputStream audio = talker.render(text)) {
			return audio.readAllBytes();
		}
	}

	/**
	 * Startup puts license.lic and libcerevoice_shared.so in the temp root, and the registered
	 * engine is the hook's own system object.
	 */
	@Test
	void startupCopiesFilesLoadsEngineAndRegistersIt() {
		assertNotNull(services().getService(CereVoiceManager.class));
		assertNull(ttsManager.getEngineDescriptor("cere"));
		startup();
		assertTrue(new File(temp, "license.lic").isFile());
		assertTrue(new File(temp, "libcerevoice_shared.so").isFile());
		assertSame(hook.system, engine());
		assertEquals(List.of(), engine().getSupportedVoices());
	}

	@Test
	void registeredVoiceIsCopiedAndListed() throws Exception {
		startWithVoice();
		assertTrue(new File(temp, "voices/heather.voice").isFile());
		assertEquals(List.of(HEATHER), engine().getSupportedVoices());
	}

	/**
	 * When the voice brings its own license, that license is copied beside it as
	 * voices/license.lic and the voice is listed.
	 */
	@Test
	void voiceLoadsWithItsOwnLicense() throws Exception {
		startup();
		register(voiceFile(), licenseFile());
		assertTrue(new File(temp, "voices/license.lic").isFile());
		assertEquals(List.of(HEATHER), engine().getSupportedVoices());
	}

	/**
	 * The format is 22050 Hz, 16-bit, mono, big-endian, so 22050 bytes is 11025 samples, or half a
	 * second.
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

	@Test
	void slowerSpeedGivesLongerAudio() throws Exception {
		TTSTalker talker = startWithVoice();
		int normal = render(talker, "Hello world").length;
		talker.setDesiredSpeed(TTSSpeed.ExtraSlow);
		assertTrue(render(talker, "Hello world").length > normal);
	}

	@Test
	void expiredModuleTrialGivesNoTalker() throws Exception {
		assertNotNull(startWithVoice());
		context.getLicenseManager().expireTrial(CereModuleHook.MODULE_ID);
		assertNull(engine().getTalker(HEATHER));
	}

	/**
	 * Expiring the trial keyed by the lower-cased descriptor leaves the talker unavailable. render
	 * then fails with a message that names the voice by its name alone.
	 */
	@Test
	void expiredVoiceTrialMakesTalkerUnavailable() throws Exception {
		TTSTalker talker = startWithVoice();
		context.getLicenseManager().expireTrial("ia.voice.en_us_heather");
		assertFalse(talker.isAvailable());
		Exception e = assertThrows(Exception.class, () -> talker.render("Hello"));
		assertEquals("Voice 'heather' is not licensed, and the demo period is currently expired.", e.getMessage());
	}

	/**
	 * A talker taken before unregistering survives, but no channel opens once the voice is
	 * unloaded.
	 */
	@Test
	void unregisteredVoiceIsUnlistedAndUnloaded() throws Exception {
		TTSTalker talker = startWithVoice();
		((CereVoiceManager) services().getService(CereVoiceManager.class)).unregisterVoice(VOICE);
		assertEquals(List.of(), engine().getSupportedVoices());
		Exception e = assertThrows(Exception.class, () -> talker.render("Hello"));
		assertEquals("Unable to open default tts channel", e.getMessage());
	}

	@Test
	void shutdownLeavesTtsManagerAndDeletesEngine() throws Exception {
		TTSTalker talker = startWithVoice();
		hook.shutdown();
		assertNull(ttsManager.getEngineDescriptor("cere"));
		assertNull(services().getService(CereVoiceManager.class));
		assertThrows(Exception.class, () -> talker.render("Hello"));
	}

	/**
	 * Startup reads os.name and os.arch, so faking Mac OS X on aarch64 makes it throw with a cause
	 * naming OSX_AARCH64. Both properties are JVM-wide, so finally restores them.
	 */
	@Test
	void platformsComeFromTheTable() {
		assertTrue(hook.system.supportsPlatform(Platform.LINUX_X86));
		assertFalse(hook.system.supportsPlatform(Platform.OSX_AARCH64));
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		System.setProperty("os.name", "Mac OS X");
		System.setProperty("os.arch", "aarch64");
		try {
			Exception e = assertThrows(RuntimeException.class, this::startup);
			assertEquals("This module does not currently support the platform 'OSX_AARCH64'", e.getCause().getMessage());
		} finally {
			System.setProperty("os.name", os);
			System.setProperty("os.arch", arch);
		}
	}

	/**
	 * A bare name has no locale and throws IllegalArgumentException, while en_us_heather equals
	 * HEATHER. Registering under "heather" therefore lists nothing.
	 */
	@Test
	void descriptorNeedsLocaleAndName() throws Exception {
		CereEngine engine = new CereEngine(context, null);
		assertThrows(IllegalArgumentException.class, () -> engine.getDescriptorFor("heather"));
		assertEquals(HEATHER, engine.getDescriptorFor("en_us_heather"));
		startup();
		((CereVoiceManager) services().getService(CereVoiceManager.class)).registerVoice("heather", Arrays.asList(voiceFile(), null));
		assertEquals(List.of(), engine().getSupportedVoices());
	}

	/**
	 * None of these may list the voice: a registration before startup, a license file given as the
	 * voice, and a real voice whose license file does not exist.
	 */
	@Test
	void failedRegistrationsLeaveVoiceUnlisted() throws Exception {
		register(voiceFile(), null);
		startup();
		register(licenseFile(), null);
		register(voiceFile(), new File(temp, "missing.lic").toURI().toURL());
		assertEquals(List.of(), engine().getSupportedVoices());
	}

	/**
	 * Even for an unregistered voice getTalker gives a talker, which reports unavailable and fails
	 * to render.
	 */
	@Test
	void talkerForUnknownVoiceIsUnavailable() {
		startup();
		TTSTalker talker = engine().getTalker(HEATHER);
		assertFalse(talker.isAvailable());
		assertThrows(Exception.class, () -> talker.render("Hello"));
	}

	/**
	 * Plain text gets wrapped in speak with a slow prosody rate. Text already wrapped in speak
	 * comes back as it is, with no prosody added despite Slow.
	 */
	@Test
	void textIsWrappedInSpeakOnce() {
		CereEngine.CereTalker talker = (CereEngine.CereTalker) new CereEngine(context, null).getTalker(HEATHER);
		talker.setDesiredSpeed(TTSSpeed.Slow);
		assertEquals("<speak><prosody rate='slow'>hi</prosody></speak>", talker.normalizeText("hi"));
		assertEquals("<speak>hi</speak>", talker.normalizeText("<speak>hi</speak>"));
	}
}

/*
 * Unpacks the platform's CereProc native libraries and a default license file from the jar into
 * the gateway temp directory, loads them, and creates the CereEngine that does the work. The
 * gateway calls setup, then startup, then shutdown. setup publishes this object as the
 * CereVoiceManager, so other modules can hand in voice files. startup builds the engine, stores
 * the module license and subscribes to the TTSEngineManager, whose ready callback registers this
 * object as a TTS engine. Calls from the TTS manager go to the engine, and talkers are refused
 * while the module license is expired or missing.
 */
package com.garvozo.services.tts.cere;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.cereproc.cerevoice_eng.cerevoice_eng;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NativeLibraryPathResolver;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;
import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSEngineDescriptor;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CereSystem implements ModuleServiceConsumer, TTSEngine, CereVoiceManager {
	
	public static final String CERTIFICATE = "license.lic";
	
	/**
	 * Native library names to copy, per platform; a platform with no entry is unsupported, and
	 * setupNativeFiles fails on it.
	 */
	private static final Map<Platform, String[]> nativeFiles = new HashMap<Platform, String[]>();
	
	/**
	 * Files copied on every platform, from /native/common/ in the jar.
	 */
	private static final String[] COMMON = new String[] {CERTIFICATE};
	
	static {
		//initialize platform specific file listing
		nativeFiles.put(Platform.WINDOWS_X86, new String[] {"cerevoice_eng.dll", "libcerevoice_eng_shared-3.dll", "libcerevoice_shared-3.dll", "libgcc_s_sjlj-1.dll", "libstdc++-6.dll"});
		nativeFiles.put(Platform.WINDOWS_X64, new String[] {"cerevoice_eng.dll", "libcerevoice_eng_shared-3.dll", "libcerevoice_shared-3.dll", "libgcc_s_sjlj-1.dll", "libstdc++-6.dll"});
		nativeFiles.put(Platform.LINUX_X86, new String[] {"libcerevoice_eng.so", "libcerevoice_eng_shared.so", "libcerevoice_shared.so"});
		nativeFiles.put(Platform.LINUX_X64, new String[] {"libcerevoice_eng.so", "libcerevoice_eng_shared.so", "libcerevoice_shared.so"});
		nativeFiles.put(Platform.OSX_X86, new String[] {"libcerevoice_eng.dylib", "libcerevoice_eng_shared.dylib", "libcerevoice_shared.dylib"});
		nativeFiles.put(Platform.OSX_X64, new String[] {"libcerevoice_eng.dylib", "libcerevoice_eng_shared.dylib", "libcerevoice_shared.dylib"});
	}
	
	LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.TTS.CereEngine");
	
	GatewayContext context;
	
	CereEngine engine;
	
	File voiceDir;
	
	LicenseState license;
	
	String systemLicensePath;
	
	boolean faulted = false;

	public void setup(GatewayContext context) {
		this.context = context;
		
		// Registered at setup, before the engine exists; registerVoice logs an error and returns
		// while the engine is still null.
		context.getModuleServicesManager().registerService(CereVoiceManager.class, this);
	}
	
	public boolean supportsPlatform(Platform platform) {
		return nativeFiles.containsKey(platform);
	}
	
	/**
	 * Sets up native files for the TTS engine, to place it in a method
	 * so it isn't performed when this class is loaded. This should only be 
	 * performed for actual startup. 
	 * @throws Exception
	 */
	protected void setupNativeFiles() throws Exception {
		// Load the native files into temp
		// Set up library path
		File tempDir = context.getSystemManager().getTempDir();
		Platform platform = Platform.getCurrent();
		String[] files = nativeFiles.get(platform);
		if(files == null) {
			throw new RuntimeException(String.format("This module does not currently support the platform '%s'", platform));
		}
		log.debugf("Initializing native files: %s, %s", Arrays.toString(files), Arrays.toString(COMMON));

		for(final String f : files) {
			final String fullPath = NativeLibraryPathResolver.resolvePath(f, platform);
			final File target = GatewayUtils.getSubFile(tempDir, f);
			// A missing resource throws, which makes startup mark the system faulted and fail.
			final URL jarPath = this.getClass().getResource(fullPath);
			if(jarPath == null) {
				throw new IOException(String.format("Required file cannot be found: %s", target));
			}
			copyFile(jarPath, target);
		}
		for(final String f : COMMON) {
			final String fullPath = "/native/common/" + f;
			final File target = GatewayUtils.getSubFile(tempDir, f);
			final URL jarPath = this.getClass().getResource(fullPath);
			if(jarPath == null) {
				throw new IOException(String.format("Required file cannot be found: %s", target));
			}
			copyFile(jarPath, target);
		}
		
		// Default license passed to voices that have no license file of their own; see
		// registerVoice.
		systemLicensePath = GatewayUtils.getSubFile(tempDir, CERTIFICATE).getAbsolutePath();
		
		
		// Add temp dir to library path.
		// The trick to understanding this is that some libs need to load other libs...use a keen sense of ordering
		// to figure out the correct route.
		System.setProperty("java.library.path", System.getProperty("java.library.path", "") + File.pathSeparator + tempDir.getAbsolutePath() + File.pathSeparator);
		log.infof("Library path now set to: '%s'", System.getProperty("java.library.path"));
		
		// On Windows the helper libraries are loaded one by one before cerevoice_eng, in the order
		// listed here.
		if(platform.getOperatingSystem() == Platform.OperatingSystem.Windows) {
			// System.loadLibrary does NOT refresh the paths until a JVM restart, therefore 
			// we use System.load to ensure these still work. 
			log.debugf("Loading windows dependent libraries...");
			System.load(tempDir.toPath().resolve(System.mapLibraryName("libgcc_s_sjlj-1")).toAbsolutePath().toString());
			System.load(tempDir.toPath().resolve(System.mapLibraryName("libstdc++-6")).toAbsolutePath().toString());
			System.load(tempDir.toPath().resolve(System.mapLibraryName("libcerevoice_shared-3")).toAbsolutePath().toString());
			System.load(tempDir.toPath().resolve(System.mapLibraryName("libcerevoice_eng_shared-3")).toAbsolutePath().toString());
		}

		// mapLibraryName gives 'cerevoice_eng.dll' on Windows, 'libcerevoice_eng.so' on Linux and
		// 'libcerevoice_eng.dylib' on macOS, which match the names copied above.
		System.load(tempDir.toPath().resolve(System.mapLibraryName("cerevoice_eng")).toAbsolutePath().toString());
		
		// The engine handle is owned by the CereEngine from here on, and CereEngine.shutdown
		// deletes it.
		SWIGTYPE_p_CPRCEN_engine eng = cerevoice_eng.CPRCEN_engine_new();
		
		// Voice files and their extra files are copied here by copyFile(URL).
		voiceDir = GatewayUtils.getSubDir(tempDir, "voices");
				
		this.engine = new CereEngine(context, eng);
		this.engine.initialize();
	}
	
	/**
	 * Copies a file from the jar resources to the voice directory. Intended to be used for voice files only. 
	 * 
	 * @param jarPath the path used to resolve the resource.
	 * @return the copied file
	 * @throws Exception
	 */
	protected File copyFile(URL jarPath) throws Exception {
		final String str = jarPath.toString();
		// Everything from the last '/' on, slash included, is resolved under voiceDir, so the file
		// keeps its name from the jar.
		File ret = GatewayUtils.getSubFile(voiceDir, str.substring(str.lastIndexOf("/"))); 
		copyFile(jarPath, ret);
		return ret;
		
	}
	
	/**
	 * Copies a file from the jar resources to the file system. 
	 * 
	 * @param jarPath the path used to resolve the resource.
	 * @param target the target file.
	 * 
	 * @throws Exception
	 */
	protected void copyFile(URL jarPath, File target) throws Exception {
		log.tracef("Attempting to copy '%s' to '%s'", jarPath, target.toString());
		// Missing parent directories are created first; FileOutputStream then truncates the
		// target, so an existing file is overwritten.
		target.getParentFile().mkdirs();
		target.createNewFile();
		
		InputStream is = null;
		OutputStream os = null;
		try {
			
			is = jarPath.openStream();
			os = new BufferedOutputStream(new FileOutputStream(target));
			
			IOUtils.copy(is, os);
		
		} finally {
			// Both streams are closed even when the copy throws, and the exception still reaches
			// the caller.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		
		log.tracef("Successfully copied '%s' to '%s'", jarPath, target.toString());
	}
	
	public synchronized void updateLicenseState(LicenseState state) {
		this.license = state;
	}
	
	/**
	 * The same rule as VoiceWrapper.isTrialExpired, applied to the module license: null counts as
	 * expired, and otherwise only an ended Trial does.
	 */
	protected synchronized boolean isLicenseExpired() {
		return license == null || license.getLicenseMode() == LicenseMode.Trial && license.isTrialExpired();
	}

	public void startup(LicenseState activationState) {
		
		try {
			setupNativeFiles();
		} catch(Exception e) {
			// On failure the license, the subscription and the ready notice below are all skipped,
			// so the engine is never offered to the TTS manager.
			faulted = true;
			throw new RuntimeException("Error initializing tts engine. This engine will not be available for use.", e);
		}
		
		// Stored before the subscription, so getTalker has a license to check from the moment the
		// engine is registered.
		this.updateLicenseState(activationState);
		
		// Once the TTSEngineManager is ready, serviceReady registers this object as the 'cere'
		// engine.
		context.getModuleServicesManager().subscribe(TTSEngineManager.class, this);
		
		context.getModuleServicesManager().notifyServiceReady(this);
	}


	public void shutdown() {
		// Consumers are told first, so they stop using the engine before its voices and native
		// handle are released.
		this.context.getModuleServicesManager().notifyServiceShutdown(this);
		
		// The engine is null if startup failed.
		if(this.engine != null) {
			this.engine.shutdown();
		}
		
		this.context.getModuleServicesManager().unregisterService(CereVoiceManager.class);
	}

	public void serviceReady(Class<?> serviceClass) {
		if(serviceClass == TTSEngineManager.class) {
			// This object is registered, not the CereEngine, so every call passes through the
			// license check in getTalker.
			TTSEngineManager mgr = (TTSEngineManager) context.getModuleServicesManager().getService(TTSEngineManager.class);
			mgr.registerTTSEngine(new TTSEngineDescriptor(CereEngine.CERE_ID, new LocalizedString("ceretts.descriptor.displayName"), this));
		}
	}
	
	public void serviceShutdown(Class<?> serviceClass) {
		if(serviceClass == TTSEngineManager.class) {
			TTSEngineManager mgr = (TTSEngineManager) context.getModuleServicesManager().getService(TTSEngineManager.class);
			mgr.unregisterTTSEngine(CereEngine.CERE_ID);
		}
	}
	
	public void initialize() throws Exception {
		if(this.engine != null) {
			this.engine.initialize();
		}
	}

	public String getId() {
		return CereEngine.CERE_ID;
	}

	public List<TTSVoiceDescriptor> getSupportedVoices() {
		// Null instead of an empty list when startup never created the engine.
		return this.engine == null ? null : this.engine.getSupportedVoices();
	}

	public TTSTalker getTalker(TTSVoiceDescriptor desc) {
		// Returns null, not a talker, when the module license is missing or expired; a talker
		// still checks its own voice license on each render.
		if(isLicenseExpired()) {
			log.warn("The text-to-speech engine is not licensed, and the trial has expired. The attempt to render audio will fail.");
			return null;
		}
		return this.engine == null ? null : this.engine.getTalker(desc);
	}

	public void registerVoice(String voiceDesc, List<URL> files) {
		
		if(engine == null) {
			log.error("Attempted to register voice '" + voiceDesc + "' before initializing tts engine.");
			return;
		}
		
		try {
			// List layout: index 0 is the voice file, index 1 is its license file or null to use
			// the system license, and any later entries are extra files copied beside the voice. A
			// list with fewer than two entries throws here and is caught below.
			File voice = copyFile(files.get(0));
			String licensePath = systemLicensePath;
			if(files.get(1) != null) {
				licensePath = copyFile(files.get(1)).getAbsolutePath();
			}
			
			// Extra files are copied before the voice is loaded, so they are on disk when the
			// engine reads it.
			for(int i = 2; i < files.size(); i++) {
				copyFile(files.get(i));
			}
			
			
			engine.registerVoice(voiceDesc, voice.getAbsolutePath(), licensePath);
			log.infof("Succesfully loaded voice '%s'", voiceDesc);
		} catch(Exception e) {
			// Failures, including a malformed voiceDesc or a failed native load, are logged rather
			// than thrown, so the caller is not told.
			log.error(String.format("Error loading voice '%s'", voiceDesc), e);
		}
		
		
	}

	public void unregisterVoice(String voiceDesc) {
		if(engine != null) {
			// The message is logged even if no voice was registered under this name, and a
			// malformed string throws from the engine.
			engine.unregisterVoice(voiceDesc);
			log.infof("Unloaded voice '%s'", voiceDesc);
		}
		
	}
}

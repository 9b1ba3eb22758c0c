/*
 * Loads a bundled native text-to-speech engine into the gateway and exposes it both as a TTS
 * engine and as a voice registry. setup registers the voice-manager service. startup then extracts
 * the license file and the platform's native libraries from the classpath into a temp directory,
 * loads them, creates and initializes the engine, records the license state, subscribes to the
 * engine manager and announces readiness. When the engine manager is ready, serviceReady registers
 * a descriptor backed by this object, and shutdown undoes these registrations. Voice registration
 * is refused until the engine exists, and talkers are withheld once the license is missing or
 * expired.
 */
package com.garvozo.services.tts.cere;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine;
import com.cereproc.cerevoice_eng.cerevoice_eng;
import com.garvozo.ignition.common.i18n.LocalizedString;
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
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

public class CereSystem implements ModuleServiceConsumer, TTSEngine, CereVoiceManager {
    private static final String LICENSE_FILE = "license.lic";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("alarm.Notification.TTS.CereEngine");
    /**
     * The keys are the supported platforms, which supportsPlatform checks. Each list names the
     * files copied from the classpath into the temp directory for that platform.
     */
    private static final Map<Platform, List<String>> NATIVE_FILES = new HashMap<>();

    static {
        // The GCC runtime DLLs are listed so they are extracted next to the engine;
        // setupNativeFiles later loads them explicitly by these exact names.
        NATIVE_FILES.put(Platform.WINDOWS_X64,
            List.of("cerevoice_eng.dll",
                "libcerevoice_eng_shared-7.dll",
                "libgcc_s_sjlj-1.dll",
                "libstdc++-6.dll"
            )
        );

        NATIVE_FILES.put(Platform.LINUX_X64,
            List.of("libcerevoice_eng.so",
                "libcerevoice_eng_shared.so"
            )
        );

        NATIVE_FILES.put(Platform.OSX_AARCH64,
            List.of("libcerevoice_eng.dylib")
        );
    }

    /**
     * context is set in setup; engine, voiceDir and cereLicensePath are set by setupNativeFiles,
     * so they stay null if native setup fails.
     */
    private GatewayContext context;
    private CereEngine engine;
    /**
     * Read and written only through synchronized methods; null counts as expired.
     */
    private LicenseState license;
    private File voiceDir;
    /**
     * Absolute path of the extracted license file, handed to the engine on every voice
     * registration.
     */
    private String cereLicensePath;

    /**
     * Must run before startup, since every later method reaches services through context.
     */
    public void setup(GatewayContext context) {
        this.context = context;
        context.getModuleServicesManager().registerService(CereVoiceManager.class, this);
    }

    public boolean supportsPlatform(Platform platform) {
        return NATIVE_FILES.containsKey(platform);
    }

    /**
     * The steps run in a fixed order: reject an unsupported platform, extract the license, extract
     * the libraries, extend the library path, load the dependencies and then the engine, and only
     * then create and initialize it.
     */
    protected void setupNativeFiles() throws Exception {
        File tempDir = new File(context.getSystemManager().getTempDir(), "cere");
        Platform platform = Platform.getCurrent();
        List<String> files = NATIVE_FILES.get(platform);

        // Startup wraps this in its own IllegalStateException.
        if (files == null) {
            throw new IllegalStateException("This module does not currently support the platform '%s'".formatted(platform));
        }

        File licenseDir = GatewayUtils.getSubFile(tempDir, "licenses");
        File licenseFile = GatewayUtils.getSubFile(licenseDir, LICENSE_FILE);

        // The license is shared by all platforms, so it comes from a fixed common resource folder.
        URL licensePath = getClass().getResource("/native/common/" + LICENSE_FILE);

        if (licensePath == null) {
            throw new IOException("Required license file '%s' not found in /native/common/ directory".formatted(LICENSE_FILE));
        }

        copyFile(licensePath, licenseFile);

        LOG.debugf("Initializing native files: %s", files.toString());

        for (String file : files) {
            // Maps the bare file name to its platform-specific classpath location. A missing
            // resource is reported with the target path, not the classpath path.
            String fullPath = NativeLibraryPathResolver.resolvePath(file, platform);
            File target = GatewayUtils.getSubFile(tempDir, file);
            URL jarPath = getClass().getResource(fullPath);

            if (jarPath == null) {
                throw new IOException("Required file cannot be found: %s".formatted(target));
            }

            copyFile(jarPath, target);
        }

        // now that all the necessary files are in place, set the java.library.path
        this.cereLicensePath = licenseFile.getAbsolutePath();
        // Appends the temp directory between path separators, so an unset property yields a
        // leading separator, and each call appends again. System.load below takes absolute paths,
        // so the loads themselves do not depend on this property.
        System.setProperty("java.library.path", System.getProperty("java.library.path", "") +
            File.pathSeparator + tempDir.getAbsolutePath() + File.pathSeparator);
        LOG.infof("Library path now set to: '%s'", System.getProperty("java.library.path"));

        // On Windows the GCC runtime DLLs and the shared engine library are loaded before
        // cerevoice_eng so that its dependencies are already in the process when it loads.
        if (platform.getOperatingSystem() == Platform.OperatingSystem.Windows) {
            LOG.debugf("Loading windows dependent libraries...");
            // mapLibraryName adds the Windows suffix, so "libgcc_s_sjlj-1" becomes
            // "libgcc_s_sjlj-1.dll", matching the name extracted above.
            System.load(
                tempDir.toPath().resolve(System.mapLibraryName("libgcc_s_sjlj-1")).toAbsolutePath().toString()
            );

            System.load(
                tempDir.toPath().resolve(System.mapLibraryName("libstdc++-6")).toAbsolutePath().toString()
            );

            System.load(
                tempDir.toPath().resolve(System.mapLibraryName("libcerevoice_eng_shared-7")).toAbsolutePath().toString()
            );
        }

        // Yields "cerevoice_eng.dll" on Windows, "libcerevoice_eng.so" on Linux and
        // "libcerevoice_eng.dylib" on macOS, matching the first entry of each platform list.
        System.load(
            tempDir.toPath().resolve(System.mapLibraryName("cerevoice_eng")).toAbsolutePath().toString()
        );

        SWIGTYPE_p_CPRCEN_engine eng = cerevoice_eng.CPRCEN_engine_new();

        // voiceDir is assigned before engine, so copyFile(URL) always has a directory once
        // registerVoice sees a non-null engine.
        voiceDir = GatewayUtils.getSubDir(tempDir, "voices");
        engine = new CereEngine(context, eng);
        engine.initialize();
    }

    protected File copyFile(URL sourceUrl) throws IOException {
        String jarPathString = sourceUrl.toString();
        // The substring keeps the leading slash; for a URL ending "/voices/en.voice", the name
        // passed is "/en.voice".
        File targetFile = GatewayUtils.getSubFile(voiceDir, jarPathString.substring(jarPathString.lastIndexOf("/")));
        copyFile(sourceUrl, targetFile);
        return targetFile;
    }

    public static void copyFile(URL jarPath, File target) throws IOException {
        LOG.tracef("Attempting to copy '%s' to '%s'", jarPath, target.toString());

        // mkdirs supplies missing parent directories. FileOutputStream truncates any existing
        // file, so a repeated startup overwrites earlier copies.
        target.getParentFile().mkdirs();
        target.createNewFile();

        try (final InputStream is = jarPath.openStream();
             final FileOutputStream fs = new FileOutputStream(target);
             final BufferedOutputStream os = new BufferedOutputStream(fs)
        ) {
            IOUtils.copy(is, os);
        }

        LOG.tracef("Successfully copied '%s' to '%s'", jarPath, target.toString());
    }

    /**
     * Synchronized so that getTalker, on another thread, sees the latest state.
     */
    public synchronized void updateLicenseState(LicenseState state) {
        this.license = state;
    }

    protected synchronized boolean isLicenseExpired() {
        return this.license == null || this.license.isTrialExpired();
    }

    /**
     * If native setup fails, the license state, subscription and readiness steps are all skipped,
     * and the caller gets the wrapped exception.
     */
    public void startup(LicenseState activationState) {
        try {
            setupNativeFiles();
        } catch (Exception e) {
            throw new IllegalStateException("Error initializing tts engine. This engine will not be available for use.", e);
        }

        updateLicenseState(activationState);

        // Registration with the engine manager happens in serviceReady, not here.
        context.getModuleServicesManager().subscribe(TTSEngineManager.class, this);
        context.getModuleServicesManager().notifyServiceReady(this);
    }

    public void shutdown() {
        // Notifies first, while the engine is still running; engine is null here if startup
        // failed.
        context.getModuleServicesManager().notifyServiceShutdown(this);
        if (engine != null) {
            engine.shutdown();
        }

        context.getModuleServicesManager().unregisterService(CereVoiceManager.class);
    }

    @Override
    public void serviceReady(Class<?> serviceClass) {
        // Other services' readiness is ignored.
        if (serviceClass == TTSEngineManager.class) {
            TTSEngineManager engineManager = (TTSEngineManager) context.getModuleServicesManager().getService(TTSEngineManager.class);

            TTSEngineDescriptor descriptor = new TTSEngineDescriptor(
                CereEngine.CERE_ID,
                new LocalizedString("ceretts.descriptor.displayName"),
                this
            );

            engineManager.registerTTSEngine(descriptor);
        }
    }

    @Override
    public void serviceShutdown(Class<?> serviceClass) {
        if (serviceClass == TTSEngineManager.class) {
            TTSEngineManager engineManager = (TTSEngineManager) context.getModuleServicesManager().getService(TTSEngineManager.class);
            engineManager.unregisterTTSEngine(CereEngine.CERE_ID);
        }
    }

    @Override
    public void initialize() throws Exception {
        // setupNativeFiles has already initialized the engine, so this call runs initialization
        // again.
        if (engine != null) {
            engine.initialize();
        }
    }

    @Override
    public String getId() {
        return CereEngine.CERE_ID;
    }

    @Override
    public List<TTSVoiceDescriptor> getSupportedVoices() {
        // Returns null, not an empty list, while the engine is missing.
        return engine == null ? null : engine.getSupportedVoices();
    }

    @Nullable
    @Override
    public TTSTalker getTalker(TTSVoiceDescriptor desc) {
        // The license is checked before the engine, so an expired license logs this warning on
        // every call, even with no engine.
        if (isLicenseExpired()) {
            LOG.warn("The text-to-speech engine is not licensed, and the trial has expired. The attempt to render audio will fail.");
            return null;
        }

        return engine == null ? null : engine.getTalker(desc);
    }

    @Override
    public void registerVoice(String voiceDesc, List<URL> files) {
        if (engine == null) {
            LOG.errorf("Attempted to register voice '%s' before initializing tts engine.", voiceDesc);
            return;
        }

        // The first URL is the main voice file, whose path goes to the engine; the rest are
        // companion files copied beside it.
        if (files == null || files.isEmpty()) {
            LOG.errorf("Attempted to register voice '%s' with no files.", voiceDesc);
            return;
        }

        try {
            File voiceFile = copyFile(files.get(0));

            for (int i = 1; i < files.size(); i++) {
                URL file = files.get(i);
                // Null companions are skipped; a null first entry instead fails inside the try and
                // is only logged.
                if (file != null) {
                    copyFile(file);
                }
            }

            engine.registerVoice(voiceDesc, voiceFile.getAbsolutePath(), this.cereLicensePath);
            LOG.infof("Successfully loaded voice '%s'", voiceDesc);
        } catch (Exception e) {
            // Failures are logged rather than thrown, so the caller cannot tell whether the voice
            // was loaded.
            LOG.error("Error loading voice '%s'".formatted(voiceDesc), e);
        }
    }

    @Override
    public void unregisterVoice(String voiceDesc) {
        // A no-op before the engine exists; the copied voice files are left on disk.
        if (engine != null) {
            engine.unregisterVoice(voiceDesc);
            LOG.infof("Unloaded voice '%s'", voiceDesc);
        }
    }

}

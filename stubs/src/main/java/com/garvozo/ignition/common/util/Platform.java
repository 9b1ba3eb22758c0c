package com.garvozo.ignition.common.util;

import java.util.Locale;

/**
 * Stand-in for the gateway SDK's platforms (stubs/): an operating system on a processor.
 */
public enum Platform {
    WINDOWS_X86(OperatingSystem.Windows),
    WINDOWS_X64(OperatingSystem.Windows),
    LINUX_X86(OperatingSystem.Linux),
    LINUX_X64(OperatingSystem.Linux),
    OSX_X86(OperatingSystem.OSX),
    OSX_X64(OperatingSystem.OSX),
    OSX_AARCH64(OperatingSystem.OSX);

    public enum OperatingSystem {
        Windows, Linux, OSX
    }

    private final OperatingSystem operatingSystem;

    Platform(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    /**
     * @return the platform this JVM runs on, from its os.name and os.arch
     * @throws IllegalStateException where it is none of these platforms
     */
    public static Platform getCurrent() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        String osName = os.startsWith("windows") ? "WINDOWS" : os.startsWith("linux") ? "LINUX"
                : os.startsWith("mac") ? "OSX" : os;
        String archName = switch (arch) {
            case "x86", "i386", "i486", "i586", "i686" -> "X86";
            case "amd64", "x86_64" -> "X64";
            default -> arch.toUpperCase(Locale.ROOT);
        };
        try {
            return valueOf(osName + "_" + archName);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Unknown platform: %s on %s".formatted(os, arch));
        }
    }
}

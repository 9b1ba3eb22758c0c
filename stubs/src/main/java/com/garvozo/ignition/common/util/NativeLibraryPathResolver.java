package com.garvozo.ignition.common.util;

import java.util.Locale;

/**
 * Stand-in for the gateway SDK's look-up of native files (stubs/): a module keeps them on its
 * class path under /native/, one folder per platform.
 */
public final class NativeLibraryPathResolver {
    private NativeLibraryPathResolver() {
    }

    /**
     * @return the class-path resource path of the file for the platform, such as
     * "/native/linux_x64/libcerevoice_eng.so"
     */
    public static String resolvePath(String file, Platform platform) {
        return "/native/" + platform.name().toLowerCase(Locale.ROOT) + "/" + file;
    }
}

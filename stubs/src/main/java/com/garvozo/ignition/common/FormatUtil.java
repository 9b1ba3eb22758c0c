package com.garvozo.ignition.common;

/**
 * Stand-in for the gateway SDK's formatting helpers (stubs/).
 */
public final class FormatUtil {
    private FormatUtil() {
    }

    /**
     * @return the time since {@code start} (from System.currentTimeMillis), such as "1.234 s"
     */
    public static String formatDurationSince(long start) {
        return "%.3f s".formatted((System.currentTimeMillis() - start) / 1000.0);
    }
}

package com.garvozo.ignition.gateway.util;

import java.io.File;

/**
 * Stand-in for the gateway SDK's file helpers (stubs/).
 */
public final class GatewayUtils {
    private GatewayUtils() {
    }

    /**
     * @return the file of that name in the folder
     */
    public static File getSubFile(File dir, String name) {
        return new File(dir, name);
    }

    /**
     * @return the folder of that name in the folder, made where it is missing
     */
    public static File getSubDir(File dir, String name) {
        File sub = new File(dir, name);
        sub.mkdirs();
        return sub;
    }
}

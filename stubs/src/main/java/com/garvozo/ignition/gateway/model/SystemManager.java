package com.garvozo.ignition.gateway.model;

import java.io.File;

/**
 * Stand-in for the gateway host's system manager (stubs/): where the host keeps its temp folder.
 */
public class SystemManager {
    private final File tempDir;

    public SystemManager(File tempDir) {
        this.tempDir = tempDir;
    }

    public File getTempDir() {
        return tempDir;
    }
}

// Stand-in for the host platform: the gateway's start: set on the starting thread while modules are
// set up, with the backup file the gateway is being restored from (null for a plain start).
package com.garvozo.ignition.gateway;

import java.nio.file.Path;

public class ContextStartup {
    public static final ThreadLocal<ContextStartup> CONTEXT_STARTUP_THREAD_LOCAL = new ThreadLocal<>();

    private final Path backupFile;

    public ContextStartup(Path backupFile) {
        this.backupFile = backupFile;
    }

    public Path getBackupFile() {
        return backupFile;
    }
}

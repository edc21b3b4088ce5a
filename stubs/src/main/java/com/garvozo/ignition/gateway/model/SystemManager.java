// Stand-in for the host platform: the gateway's folders on disk.
package com.garvozo.ignition.gateway.model;

import java.nio.file.Path;

public class SystemManager {
    private final Path dataDir;

    public SystemManager(Path dataDir) {
        this.dataDir = dataDir;
    }

    public Path getDataDir() {
        return dataDir;
    }

    /** The folder where the module keeps data that may be lost (it is not created here). */
    public Path getModuleTransientDir(String moduleId) {
        return dataDir.resolve("modules").resolve(moduleId).resolve("transient");
    }
}

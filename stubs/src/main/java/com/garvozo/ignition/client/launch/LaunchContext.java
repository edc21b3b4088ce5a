// Stand-in for the host platform: what the launcher gives an application it launches: the
// gateway addresses, the project, cache and resource folders, launch attributes, the launch
// parent (window) and the user object handed over on a restart.
package com.garvozo.ignition.client.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface LaunchContext {
    /** Writes a project to the launcher's project cache. */
    interface WritableProject {
        void write(OutputStream stream) throws IOException;
    }

    LaunchParent getParent();

    GatewayAddress getGatewayAddress();

    List<GatewayAddress> getGatewayAddresses();

    String getProjectName();

    /** The scope code of the launched application ("C" for a client, "D" for a designer). */
    String getScopeCode();

    /** The cache folder of this gateway. */
    File getGwCacheDir();

    /** The launcher's resource folder. */
    File getResourceDir();

    File getProjectCacheFile();

    File getProjectCacheChkFile();

    /** Writes the project to the cache file, with its check file. */
    void updateProjectCache(WritableProject project) throws IOException;

    File getTranslationDBLocation();

    /** The serialized object handed over by the launch (or restart), or null. */
    byte[] getUserObject();

    Object getAttribute(String name);

    Object getAttribute(String name, Object defaultValue);

    void setAttribute(String name, Object value);

    /** The edition of the platform that launched the application, by name ("standard", "edge", "maker"). */
    default String getPlatformEdition() {
        return com.garvozo.ignition.common.model.PlatformEdition.get().name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Logs a launch message, formatted with String.format. */
    void log(String format, Object... args);
}

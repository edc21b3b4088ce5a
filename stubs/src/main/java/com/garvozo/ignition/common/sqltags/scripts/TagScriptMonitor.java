// Stand-in for the host platform: told whether a tag's event scripts succeed or fail.
package com.garvozo.ignition.common.sqltags.scripts;

public interface TagScriptMonitor {
    void onScriptSuccess(String id);

    void onScriptError(String id, String message, Exception error);
}

// Stand-in for the host platform: the namespace shared by every script of the program (the
// legacy globals); names put here are seen by scripts run with separate locals.
package com.garvozo.ignition.common.script;

import org.python.core.PyStringMap;

public class GlobalMapScriptAccess {
    public static final PyStringMap globals = new PyStringMap();

    private GlobalMapScriptAccess() {
    }
}

// Stand-in for the host platform: how an event script sees names: Python21 runs it with its own
// locals and the shared globals; Python25 runs it with one namespace for locals and globals.
package com.garvozo.ignition.common.script;

public enum ScriptScopeStyle {
    Python21, Python25
}

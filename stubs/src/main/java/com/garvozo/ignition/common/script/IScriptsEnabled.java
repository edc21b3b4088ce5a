// Stand-in for the host platform: says whether scripts may run now.
package com.garvozo.ignition.common.script;

@FunctionalInterface
public interface IScriptsEnabled {
    boolean isEnabled();
}

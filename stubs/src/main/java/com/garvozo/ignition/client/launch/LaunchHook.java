// Stand-in for the host platform: the hook through which the launcher starts an application:
// static setup, setup (connect, load) as a launch step, then startup (show it).
package com.garvozo.ignition.client.launch;

public interface LaunchHook {
    void staticSetup();

    void setup(LaunchStep step, LaunchContext context) throws Exception;

    void startup() throws Exception;
}

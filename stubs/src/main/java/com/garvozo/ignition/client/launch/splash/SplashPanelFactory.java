// Stand-in for the host platform: makes the splash panels of launches.
package com.garvozo.ignition.client.launch.splash;

public class SplashPanelFactory {
    private static final SplashPanelFactory SHARED = new SplashPanelFactory();

    public static SplashPanelFactory getShared() {
        return SHARED;
    }

    public SplashPanel createSplashPanel() {
        return new SplashPanel();
    }
}

// Stand-in for the host platform: the launcher's window that shows a launched application, and
// restarts it against other gateways.
package com.garvozo.ignition.client.launch;

import java.util.List;

import javax.swing.RootPaneContainer;

public interface LaunchParent {
    /** How the application was launched. */
    enum LaunchFlavor {
        JWS_WINDOWED, JWS_FULLSCREEN, APPLET
    }

    LaunchFlavor getLaunchFlavor();

    boolean isFullScreen();

    RootPaneContainer getRootPaneContainer();

    /** Shows the application in the launcher's window. */
    void setContent(LaunchContext context, LaunchableApp app);

    /** Restarts the application against the addresses, handing over the user object. */
    void restart(List<GatewayAddress> addresses, String projectName, String scopeCode, byte[] userObject);
}

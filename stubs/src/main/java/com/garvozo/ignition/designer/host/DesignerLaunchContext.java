// Stand-in for the host platform: what the designer launcher hands the designer: the gateway
// address, the project, a cache folder, launch attributes, and the launch parent (the designer's
// main window, launched windowed).
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.launch.host.HostLaunchContext;

import java.nio.file.Path;

import javax.swing.RootPaneContainer;

public final class DesignerLaunchContext extends HostLaunchContext {
    private volatile RootPaneContainer window;

    /** @param address the gateway's address, null for none */
    public DesignerLaunchContext(GatewayAddress address, String projectName, Path cacheDir) {
        super(address, projectName, "D", cacheDir);
    }

    /** The designer's main window. */
    public void setWindow(RootPaneContainer window) {
        this.window = window;
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        return window;
    }

    /** Shows the app in the designer's window. */
    @Override
    public void setContent(LaunchContext context, LaunchableApp app) {
        window.getContentPane().removeAll();
        window.getContentPane().add(app);
    }
}

// Stand-in for the host platform: the launcher's bootstrap of a full-screen client (see
// BootstrapSwing): the frame has no decorations and is maximized on its screen.
package com.garvozo.ignition.client.launch;

public class BootstrapSwingFS {
    /** Starts the client full screen; the arguments are not read. */
    public static void main(String[] args) throws Exception {
        BootstrapSwing.launch(BootstrapSwingFS.class, true);
    }
}

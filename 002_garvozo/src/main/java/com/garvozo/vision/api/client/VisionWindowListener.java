package com.garvozo.vision.api.client;

import com.garvozo.factorypmi.application.FPMIWindow;

/**
 * Gets open and close events for FPMIWindows after registration through
 * VisionClientInterface.addWindowListener.
 */
public interface VisionWindowListener {

    /**
     *  <p>An event generated when a window is opened.</p>
     * @param vw the window that was opened
     */
    public void windowOpened(FPMIWindow vw);

    /**
     * <p>An event generated when a window is closed.</p>
     * @param vw the window that was closed
     */
    public void windowClosed(FPMIWindow vw);

}

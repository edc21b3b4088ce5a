package com.garvozo.factorypmi.application.model;

import com.garvozo.factorypmi.application.WindowInitializer;

import javax.swing.RootPaneContainer;

/**
 * Opens a window by page id and returns its Swing container, so callers can work with it whatever
 * kind of frame or dialog backs it.
 */
public interface WindowOpener {

    /**
     * Opens a window.
     * @param pageId The id of the page to show
     * @param initializer The window initializer
     * @param isModal True if the window being shown is modal, false otherwise
     * @return the opened window's container
     */
    RootPaneContainer openWindow(String pageId, WindowInitializer initializer, boolean isModal);

}

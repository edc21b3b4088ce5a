package com.garvozo.vision.api.client;

import com.garvozo.factorypmi.application.script.builtin.NavUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.vision.api.client.binding.BindingType;

/**
 * <p>The interface to the client part of the Vision Module.</p>
 *
 */
public interface VisionClientInterface {
    /**
     * Public id string of the Vision module. Code that compares against this constant breaks if
     * the value changes.
     */
    public static final String VISION_MODULE_ID = "com.garvozo.vision";


    /**
     * <p>Adds a new binding type so it can be available for use by the client (and the designer).</p>
     *
     * @param bindingType the binding type to add
     */
    public void addExtensibleBindingType(BindingType bindingType);

    /**
     * Gets a binding type from its key
     * @param bindingTypeKey the key of the binding type
     * @return the binding type registered under the key
     */
    public BindingType getBindingType(String bindingTypeKey);

    /**
     * Without a project name, returns the navigation utilities. The String overload returns them
     * for the named project.
     */
    public NavUtilities getNavUtil();

    public NavUtilities getNavUtil(String projectName);

    /**
     * Same split as getNavUtil: the no-argument form takes no project, and the String overload
     * selects the project by name.
     */
    public WindowUtilities getGuiUtil();

    public WindowUtilities getGuiUtil(String projectName);

    /**
     * <p>Registers a window listener to listen for window open and close events.  The window listener is specific to
     * FPMIWindows.</p>
     * @param wl the listener to add
     */
    public void addWindowListener(VisionWindowListener wl);

    /**
     * <p>Unregisters a window listener added using the {@link com.garvozo.vision.api.client.VisionClientInterface#addWindowListener(com.garvozo.vision.api.client.VisionWindowListener)}.
     * method.</p>
     * @param wl the listener to remove
     */
    public void removeWindowListener(VisionWindowListener wl);
}

package com.garvozo.vision.api.designer;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.designer.model.DesignerPrefs;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.client.VisionClientInterface;
import com.garvozo.vision.api.designer.dragdrop.WindowDropHandler;
import com.garvozo.vision.api.designer.palette.Palette;

import java.awt.Component;
import java.util.function.Consumer;

/**
 * Designer-side view of Vision: everything the client interface offers, plus palette, windows,
 * bindings and drop handlers.
 */
public interface VisionDesignerInterface extends VisionClientInterface {
    /**
     * Returns the component palette shown by the designer.
     */
    Palette getPalette();

    ////
    //// WINDOW MANAGEMENT
    ////

    /**
     * Creates a new window with the passed window folder path and window path. A new tab is created for the window
     * and that window is selected. If the window already exists, we just select the host window and bails.
     *
     * @param resourcePath - The path to use for the new window.
     * @param x The number of grid units right to place the component.
     * @param y The number of grid units down to place the component.
     * @param callback - Receives a resource path.
     */
    void addNewWindow(ResourcePath resourcePath, int x, int y, Consumer<ResourcePath> callback);

    /**
     * Clones a component out of the selected window.
     *
     * @param component The component to clone.
     * @return - a clone of the component.
     */
    Component cloneComponent(Component component);

    /**
     * @return - fetches the current prefs that are set for the designer.
     */
    DesignerPrefs getCurrentPrefs();

    /**
     * Returns the workspace that is active in the designer.
     */
    WindowWorkspace getWorkspace();

    ////
    //// BINDINGS MANAGEMENT
    ////

    /**
     * Opens the binding wizard to configure the binding of a property.
     *
     * @param component    The component that owns the property.
     * @param propertyName The property name, ex "text", "background"
     */
    void openBindingDialog(Component component, String propertyName) throws NotBindableException;

    /**
     * Programmatically configure a binding.
     *
     * @param component     the component that owns the property.
     * @param propertyName  the property name, ex "text", "background"
     * @param bindingConfig the binding's configuration object.
     */
    boolean configureBinding(Component component, String propertyName, BindingConfiguration bindingConfig)
        throws Exception;

    ////
    //// OTHER
    ////
    DesignerContext getDesignerContext();

    /**
     * Adds a {@link WindowDropHandler} to the designer module so that it can control how a component drags and
     * drops onto a window.
     */
    void addWindowDropHandler(WindowDropHandler handler);

}

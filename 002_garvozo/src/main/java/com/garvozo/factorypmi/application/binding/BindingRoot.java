package com.garvozo.factorypmi.application.binding;

import java.awt.Component;

/**
 * Root of a binding tree: maps components to and from absolute paths and drives the initialize,
 * startup, shutdown lifecycle of its bindings.
 */
public interface BindingRoot {

    InteractionController getInteractionController();

    /**
     * Get an absolute path for a component. If the component is not within this divide, or if an internal error occurs,
     * null will be returned. This should never return a relative path - any such path doesn't make sense as an identity.
     *
     * @param comp the component in question. May be nested in other component, but this BindingRoot must be a parent of
     *             the supplied comp.
     * @return an absolute path that can identify and find the component, or null.
     */
    String getPathForComponent(Component comp);

    Component getComponentForPath(String path);

    void initialize(VisionClientContext appContext);

    void startup();

    void shutdown();
}

// Stand-in for the host platform: designable container (client.designable).
package com.garvozo.ignition.client.designable;

import com.garvozo.ignition.common.project.resource.ResourcePath;

/**
 * A top-level container the designer edits (a window, a template): a Swing component that knows
 * the project resource it is saved to.
 */
public interface DesignableContainer {
    ResourcePath getResourcePath();

    String getName();

    Object getClientProperty(Object key);

    void putClientProperty(Object key, Object value);

    void addPropertyChangeListener(java.beans.PropertyChangeListener listener);

    void removePropertyChangeListener(java.beans.PropertyChangeListener listener);
}

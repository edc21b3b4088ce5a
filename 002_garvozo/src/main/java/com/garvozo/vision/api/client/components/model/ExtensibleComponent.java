package com.garvozo.vision.api.client.components.model;

import java.util.Map;

/**
 * Component which exposes a set of extension functions, keyed by name.
 */
public interface ExtensibleComponent extends ComponentLifecycle {
    /**
     * Gets all extension functions for this component.
     *
     * @return a Map of ExtensionFunction keyed by name
     */
    public Map<String, ExtensionFunction> getExtensionFunctions();

    /**
     * Sets a Map containing all the extension functions for this component keyed by name.
     *
     * @param extensionFunctions the Map to set
     */
    public void setExtensionFunctions(Map<String, ExtensionFunction> extensionFunctions);
}

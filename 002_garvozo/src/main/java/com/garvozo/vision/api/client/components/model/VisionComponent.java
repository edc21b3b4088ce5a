package com.garvozo.vision.api.client.components.model;

/**
 * Base interface for all Vision component objects.
 *
 * @see com.garvozo.vision.api.client.components.model.ComponentLifecycle
 * @see com.garvozo.vision.api.client.components.model.QualityMonitor
 */
public interface VisionComponent extends QualityMonitor, ComponentLifecycle {

    // We keep this for backwards compatibility.
    @Deprecated
    String COMPONENT_SECURITY = "v.sec";
    /**
     * Client property key holding a ComponentPermissions; it takes precedence over the legacy
     * COMPONENT_SECURITY entry.
     */
    String COMPONENT_PERMISSIONS = "v.per";

    /**
     * Is this component locked in a designer.
     */
    String COMPONENT_LOCKED = "v.lck";

    /**
     * Client property key for the component's translation data.
     */
    String COMPONENT_TRANSLATIONS = "v.trn";


}

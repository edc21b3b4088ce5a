/*
 * Lifecycle contract: startup receives the client context, shutdown releases it; COMPONENT_RUNNING
 * names the property BaseFormattedTextField fires on transitions.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.VisionClientContext;

public interface ComponentLifecycle {
    public String COMPONENT_RUNNING = "componentRunning";

    public void startupComponent(VisionClientContext context);

    public void shutdownComponent();

    public VisionClientContext getAppContext();
}

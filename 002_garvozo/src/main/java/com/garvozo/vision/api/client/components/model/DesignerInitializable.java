package com.garvozo.vision.api.client.components.model;

/**
 * Design-time setup hook. It may run more than once.
 */
public interface DesignerInitializable {

    /**
     * Called by the Designer to allow the component to do any setup particular to design time.
     * <p>
     * This method may be called multiple times on the same component, so code in here should be idempotent.
     */
    public void initialize();
}

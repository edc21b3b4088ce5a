package com.garvozo.vision.api.client.components.model;

/**
 * Interface to assist with <code>enabled</code>/<code>disabled</code> properties on Vision components.
 */
public interface EnabledEx {
    /**
     * Client property key. When it is Boolean.TRUE, evaluateEnabled disables the component
     * whatever componentEnabled says.
     */
    public static final String DISABLED_BY_PERMISSIONS = "vision-disabled-permissions";

    /**
     * Returns whether or not the component is enabled, where "enabled" refers to the natural designer state. Getting
     * negative of isEnabled is not enough, because that state can be set via permissions.
     *
     * @return true if this component is set to enabled, false otherwise
     */
    public boolean isComponentEnabled();

    /**
     * Sets whether or not the component is enabled.
     *
     * @param enabled the state to assign to the component
     */
    public void setComponentEnabled(boolean enabled);

    /**
     * Re-evaluates the component's effective enabled state.
     */
    public void evaluateEnabled();
}

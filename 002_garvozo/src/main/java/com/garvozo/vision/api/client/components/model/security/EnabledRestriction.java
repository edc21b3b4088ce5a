/*
 * Restriction that, for EnabledEx components only, sets the "vision-disabled-permissions" client
 * property and has the component evaluate its enabled state again. Any other component is left
 * unchanged. Equality and hash depend on the class alone, so all instances are interchangeable.
 */
package com.garvozo.vision.api.client.components.model.security;

import com.garvozo.vision.api.client.components.model.EnabledEx;

import javax.swing.JComponent;

public class EnabledRestriction implements ComponentRestriction {

    @Override
    public String getDisplayKey() {
        return "fpmi.Restrictions.Enabled";
    }

    @Override
    public void apply(JComponent component) {
        if (component instanceof EnabledEx) {
            component.putClientProperty("vision-disabled-permissions", Boolean.TRUE);
            EnabledEx ex = (EnabledEx) component;
            ex.evaluateEnabled();
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EnabledRestriction;
    }

    @Override
    public int hashCode() {
        return EnabledRestriction.class.getSimpleName().hashCode();
    }
}

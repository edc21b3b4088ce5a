/*
 * Restriction that hides a component and registers a listener on its "visible" property that sets
 * it back to hidden on each reported change. Each apply adds another listener, and none is removed
 * here. Equality and hash depend on the class alone, so any two instances compare equal.
 */
package com.garvozo.vision.api.client.components.model.security;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public class VisibilityRestriction implements ComponentRestriction {

    @Override
    public String getDisplayKey() {
        return "fpmi.Restrictions.Visibility";
    }

    @Override
    public void apply(JComponent component) {
        component.setVisible(false);
        // Keep the component hidden whenever something tries to show it again
        component.addPropertyChangeListener("visible", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                component.setVisible(false);
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VisibilityRestriction;
    }

    @Override
    public int hashCode() {
        return VisibilityRestriction.class.getSimpleName().hashCode();
    }
}

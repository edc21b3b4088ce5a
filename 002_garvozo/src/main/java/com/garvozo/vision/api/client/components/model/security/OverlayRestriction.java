/*
 * Restriction that reports Bad_AccessDenied quality under the source "PERMISSION_DENIED" to a
 * QualityMonitor component. For any other component it throws IllegalArgumentException, so it must
 * only be attached to components that implement QualityMonitor. Equality and hash depend on the
 * class alone, so any two instances compare equal.
 */
package com.garvozo.vision.api.client.components.model.security;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.vision.api.client.components.model.QualityMonitor;

import javax.swing.JComponent;

public class OverlayRestriction implements ComponentRestriction {

    @Override
    public String getDisplayKey() {
        return "fpmi.Restrictions.Overlay";
    }

    @Override
    public void apply(JComponent component) {
        if (component instanceof QualityMonitor) {
            ((QualityMonitor) component).updateQuality("PERMISSION_DENIED", QualityCode.Bad_AccessDenied);
        } else {
            throw new IllegalArgumentException(String.format(
                "Cannot use an OverlayRestriction on a component that isn't a QualityMonitor (%s).", component.getClass().getSimpleName())
            );
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OverlayRestriction;
    }

    @Override
    public int hashCode() {
        return OverlayRestriction.class.getSimpleName().hashCode();
    }
}

/*
 * Holds a property binding's settings in public fields and reports the fixed type key "property"
 * from getBindingType. equals and hashCode use all three fields together, so two configs with the
 * same path but a different bidirectional or overlay flag are distinct.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.google.common.base.Objects;

/**
 * Property binding settings: the path of the bound property, whether the binding writes back
 * (bidirectional) and whether the quality overlay is turned off.
 */
public class PropertyBindingConfig implements BindingConfiguration {

    public static final String TYPE = "property";

    @Searchable
    public String propertyPath;
    public boolean bidirectional;
    public boolean overlayOptOut;

    public PropertyBindingConfig(String propertyPath, boolean bidirectional, boolean overlayOptOut) {
        this.propertyPath = propertyPath;
        this.bidirectional = bidirectional;
        this.overlayOptOut = overlayOptOut;
    }

    public String getBindingType() {
        return TYPE;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public boolean isOverlayOptOut() {
        return overlayOptOut;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyBindingConfig that = (PropertyBindingConfig) o;
        // The two flags are compared first; the path goes through Guava's null-safe equal, so two
        // configs with null paths match.
        return bidirectional == that.bidirectional &&
                overlayOptOut == that.overlayOptOut &&
                Objects.equal(propertyPath, that.propertyPath);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal configs always get equal hash
        // codes.
        return Objects.hashCode(propertyPath, bidirectional, overlayOptOut);
    }
}

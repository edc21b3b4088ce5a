/*
 * Pairs a bound property path with the ColorStateTable that maps the property's values to colors,
 * under the fixed type key "property-colormap". Both fields take part in equality and hashing.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.google.common.base.Objects;

/**
 * Color map binding settings: the path of the bound property and the table that maps its values
 * to colors.
 */
public class PropertyColormapBindingConfig implements BindingConfiguration {

    public static final String TYPE = "property-colormap";

    @Searchable
    public String propertyPath;
    public ColorStateTable colorTable;

    public PropertyColormapBindingConfig(String propertyPath, ColorStateTable colorTable) {
        this.propertyPath = propertyPath;
        this.colorTable = colorTable;
    }

    public String getBindingType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyColormapBindingConfig that = (PropertyColormapBindingConfig) o;
        // The table is compared through its own equals, so whether two separately built tables
        // with the same entries match depends on ColorStateTable.
        return Objects.equal(propertyPath, that.propertyPath) && Objects.equal(colorTable, that.colorTable);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(propertyPath, colorTable);
    }
}

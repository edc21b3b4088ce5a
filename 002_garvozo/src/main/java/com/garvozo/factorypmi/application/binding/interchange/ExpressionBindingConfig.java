/*
 * Holds an expression binding's settings in public fields and reports the fixed type key
 * "expression" from getBindingType. Two configs are equal only when both the expression text and
 * the overlay flag match.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.google.common.base.Objects;

/**
 * Expression binding settings: the expression text and whether the quality overlay is turned off.
 */
public class ExpressionBindingConfig implements BindingConfiguration {

    public static final String TYPE = "expression";

    @Searchable
    public String expression;
    public boolean overlayOptOut;

    public ExpressionBindingConfig(String expression, boolean overlayOptOut) {
        this.expression = expression;
        this.overlayOptOut = overlayOptOut;
    }

    public String getBindingType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExpressionBindingConfig that = (ExpressionBindingConfig) o;
        // The boolean is compared first; the expression goes through Guava's null-safe equal, so
        // two configs with null expressions are equal.
        return overlayOptOut == that.overlayOptOut && Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression, overlayOptOut);
    }
}

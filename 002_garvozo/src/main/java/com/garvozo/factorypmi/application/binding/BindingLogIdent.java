/*
 * Records a binding adapter's target component name and target property name when it is created.
 */
package com.garvozo.factorypmi.application.binding;

public class BindingLogIdent {

    String component;
    String property;

    public BindingLogIdent(AbstractPropertyAdapter adapter) {
        this.component = adapter.getTarget().getName();
        this.property = adapter.getTargetPropertyName();
    }
}

/*
 * Restriction that puts Boolean.TRUE under EVENTS_DISABLED_KEY on any component it is applied to,
 * flagging the component's event scripts as disabled. Equality and hash depend on the class alone,
 * so any two instances compare equal.
 */
package com.garvozo.vision.api.client.components.model.security;

import javax.swing.JComponent;

public class EventScriptRestriction implements ComponentRestriction {

    public static final String EVENTS_DISABLED_KEY = "vision-events-disabled";

    @Override
    public String getDisplayKey() {
        return "fpmi.Restrictions.EventScripts";
    }

    @Override
    public void apply(JComponent component) {
        component.putClientProperty(EVENTS_DISABLED_KEY, Boolean.TRUE);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EventScriptRestriction;
    }

    @Override
    public int hashCode() {
        return EventScriptRestriction.class.getSimpleName().hashCode();
    }
}

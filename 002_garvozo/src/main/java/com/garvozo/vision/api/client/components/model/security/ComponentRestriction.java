/*
 * One action applied to a component, with a key naming it for display.
 */
package com.garvozo.vision.api.client.components.model.security;

import javax.swing.JComponent;

public interface ComponentRestriction {

    String getDisplayKey();
    void apply(JComponent component);

}

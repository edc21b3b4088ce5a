// Stand-in for the host platform: enables components while a check box or radio button is
// selected (or, inverted, while it is not).
package com.garvozo.ignition.designer.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class EnablerItemListener implements ItemListener {
    private final JComponent[] components;
    private final boolean inverse;

    public EnablerItemListener(boolean inverse, JComponent[] components) {
        this.inverse = inverse;
        this.components = components;
    }

    public EnablerItemListener(JComponent[] components, boolean inverse) {
        this(inverse, components);
    }

    public void itemStateChanged(ItemEvent e) {
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        for (JComponent c : components) {
            c.setEnabled(selected != inverse);
        }
    }
}

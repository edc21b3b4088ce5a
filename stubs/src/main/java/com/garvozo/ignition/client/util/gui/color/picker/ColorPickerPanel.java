// Stand-in for the host platform: a colour picker bound to a colour selection model
// (client.util.gui.color.picker).
package com.garvozo.ignition.client.util.gui.color.picker;

import java.awt.BorderLayout;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;

public class ColorPickerPanel extends JPanel {
    private final JColorChooser chooser;

    /** A picker that reads and sets the colour of the selection model. */
    public ColorPickerPanel(ColorSelectionModel model) {
        super(new BorderLayout());
        chooser = new JColorChooser(model);
        chooser.setPreviewPanel(new JPanel());
        add(chooser, BorderLayout.CENTER);
    }

    public ColorSelectionModel getModel() {
        return chooser.getSelectionModel();
    }

    /** Makes the picker read and set the colour of another model. */
    public void setModel(ColorSelectionModel model) {
        chooser.setSelectionModel(model);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setEnabled(chooser, enabled);
    }

    private static void setEnabled(java.awt.Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}

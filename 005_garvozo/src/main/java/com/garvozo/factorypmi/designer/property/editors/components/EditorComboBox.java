/*
 * Every constructor runs init, which turns focus off and sets a one-pixel empty border.
 */
package com.garvozo.factorypmi.designer.property.editors.components;

import java.awt.Color;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.border.EmptyBorder;

/**
 * A single place to configure comboboxes for the property editors.
 */
public class EditorComboBox extends JComboBox {
    public EditorComboBox(Object[] items) {
        super(items);
        init();
    }

    public EditorComboBox(ComboBoxModel aModel) {
        super(aModel);
        init();
    }

    public EditorComboBox() {
        init();
    }

    protected void init() {
        setFocusable(false);
        setBorder(new EmptyBorder(1, 1, 1, 1));
    }

    public Color getBackground() {
        // Once the box sits in a container it paints with that container's color; before it has a
        // parent it uses its own background.
        if (getParent() != null) return getParent().getBackground();
        return super.getBackground();
    }
}

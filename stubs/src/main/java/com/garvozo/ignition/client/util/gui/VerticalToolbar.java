// Stand-in for the host platform: a vertical tool bar of action buttons (client.util.gui).
package com.garvozo.ignition.client.util.gui;

public class VerticalToolbar extends javax.swing.JToolBar {

    public VerticalToolbar() {
        super(javax.swing.JToolBar.VERTICAL);
        setFloatable(false);
    }

    /** Adds a button for the action (icon only when it has one). */
    public javax.swing.JButton addAction(javax.swing.Action action) {
        javax.swing.JButton b = add(action);
        b.setHideActionText(action.getValue(javax.swing.Action.SMALL_ICON) != null);
        return b;
    }
}

// Stand-in for the host platform: runs small UI steps later on the event thread.
package com.garvozo.ignition.client.util.gui;

import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public final class Later {
    private Later() {
    }

    /** Gives the component the focus once pending events are handled. */
    public static void focus(JComponent component) {
        EventQueue.invokeLater(component::requestFocusInWindow);
    }

    /** Selects and shows the path in the tree once pending events are handled. */
    public static void select(JTree tree, TreePath path) {
        EventQueue.invokeLater(() -> {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        });
    }
}

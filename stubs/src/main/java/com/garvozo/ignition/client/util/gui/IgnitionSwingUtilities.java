// Stand-in for the host platform: Swing helpers; finding an ancestor also crosses popup menus (to
// the component that showed the popup).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPopupMenu;

public class IgnitionSwingUtilities {
    /**
     * The component itself, or else its nearest ancestor, that is an instance of the class; null
     * when none is (a popup menu's ancestors are those of its invoker).
     */
    public static <T> T getAncestorOfClass(Class<T> c, Component comp) {
        if (comp == null || c == null) {
            return null;
        }
        Component parent = comp;
        while (parent != null) {
            if (c.isInstance(parent)) {
                return c.cast(parent);
            }
            parent = parent instanceof JPopupMenu popup && popup.getInvoker() != null ? popup.getInvoker() : parent.getParent();
        }
        return null;
    }

    /** The borders nested outside to inside (the first is the outermost); null entries are skipped. */
    public static javax.swing.border.Border compoundBorder(javax.swing.border.Border... borders) {
        javax.swing.border.Border ret = null;
        for (int i = borders.length - 1; i >= 0; i--) {
            if (borders[i] != null) {
                ret = ret == null ? borders[i] : javax.swing.BorderFactory.createCompoundBorder(borders[i], ret);
            }
        }
        return ret;
    }
}

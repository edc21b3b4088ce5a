// Stand-in for the host platform: the client's repaint manager. A container whose client property
// COALESCE_CHILD_REPAINTS is TRUE is repainted whole when one of its children asks to repaint, so
// a group of overlapping components is drawn together.
package com.garvozo.ignition.client.util;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class ClientRepaintManager extends RepaintManager {
    public static final String COALESCE_CHILD_REPAINTS = "ClientRepaintManager.coalesceChildRepaints";

    /** Makes this the repaint manager of the application. */
    public static void install() {
        RepaintManager.setCurrentManager(new ClientRepaintManager());
    }

    @Override
    public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        JComponent group = null;
        for (Container p = c.getParent(); p != null; p = p.getParent()) {
            if (p instanceof JComponent jc && Boolean.TRUE.equals(jc.getClientProperty(COALESCE_CHILD_REPAINTS))) {
                group = jc;
            }
        }
        if (group != null) {
            java.awt.Rectangle r = SwingUtilities.convertRectangle(c, new java.awt.Rectangle(x, y, w, h), group);
            super.addDirtyRegion(group, r.x, r.y, r.width, r.height);
        } else {
            super.addDirtyRegion(c, x, y, w, h);
        }
    }
}

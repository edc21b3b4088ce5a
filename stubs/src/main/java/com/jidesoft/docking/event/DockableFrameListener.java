// Stand-in for JIDE Docking Framework: listens to a dockable frame being shown, hidden, docked or floated.
package com.jidesoft.docking.event;

import java.util.EventListener;

/**
 * JIDE's listener also has added, removed, auto-hide and activation events; this stub has only
 * these four.
 */
public interface DockableFrameListener extends EventListener {
    void dockableFrameShown(DockableFrameEvent e);

    void dockableFrameHidden(DockableFrameEvent e);

    void dockableFrameDocked(DockableFrameEvent e);

    void dockableFrameFloating(DockableFrameEvent e);
}

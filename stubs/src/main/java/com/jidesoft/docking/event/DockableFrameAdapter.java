// Stand-in for JIDE Docking Framework: a dockable frame listener that does nothing; override what you need.
package com.jidesoft.docking.event;

public class DockableFrameAdapter implements DockableFrameListener {
    public void dockableFrameShown(DockableFrameEvent e) {
    }

    public void dockableFrameHidden(DockableFrameEvent e) {
    }

    public void dockableFrameDocked(DockableFrameEvent e) {
    }

    public void dockableFrameFloating(DockableFrameEvent e) {
    }
}

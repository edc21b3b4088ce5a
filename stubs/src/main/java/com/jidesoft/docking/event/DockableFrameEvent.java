// Stand-in for JIDE Docking Framework: an event of a dockable frame (docked, floating, shown, hidden).
package com.jidesoft.docking.event;

import com.jidesoft.docking.DockableFrame;

import java.awt.AWTEvent;

public class DockableFrameEvent extends AWTEvent {
    public static final int DOCKABLE_FRAME_SHOWN = 5100;
    public static final int DOCKABLE_FRAME_HIDDEN = 5101;
    public static final int DOCKABLE_FRAME_DOCKED = 5102;
    public static final int DOCKABLE_FRAME_FLOATING = 5103;

    public DockableFrameEvent(DockableFrame source, int id) {
        super(source, id);
    }

    public DockableFrame getDockableFrame() {
        return (DockableFrame) getSource();
    }
}

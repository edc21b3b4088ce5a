// Stand-in for JIDE Docking Framework: keeps the dockable frames of a window by key and shows or
// hides them (a shown frame is docked on its initial side, its tab brought to the front).
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;

/**
 * A class in this stub; in JIDE, DockingManager is an interface, implemented by
 * DefaultDockingManager.
 */
public class DockingManager {
    private final Map<String, DockableFrame> frames = new LinkedHashMap<>();

    public void addFrame(DockableFrame frame) {
        frames.put(frame.getKey(), frame);
    }

    public void removeFrame(String key) {
        frames.remove(key);
    }

    /** The frame of that key, or null. */
    public DockableFrame getFrame(String key) {
        return frames.get(key);
    }

    public List<String> getAllFrameNames() {
        return new ArrayList<>(frames.keySet());
    }

    public void showFrame(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            if (frame.getParent() instanceof JTabbedPane tabs) {
                tabs.setSelectedComponent(frame);
            }
            frame.setVisible(true);
            frame.getContext().setCurrentDockSide(frame.getContext().getInitSide());
            frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
            frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_DOCKED);
        }
    }

    public void hideFrame(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            frame.setVisible(false);
            frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_HIDDEN);
        }
    }
}

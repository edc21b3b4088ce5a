package com.garvozo.vision.api.designer.dragdrop;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;

/**
 * Drop handler for a window workspace. init supplies the workspace, testDrop picks the reaction
 * while dragging, and handleDrop performs the drop.
 */
public interface WindowDropHandler {

    public void init(WindowWorkspace workspace);

    public DropTargetComponentType getDropTargetComponentType();

    public DropReaction testDrop(DropTargetEvent e);

    /**
     * @param target Should only be the drop target component declared as the type set by
     * {@link #getDropTargetComponentType()} - so, either the window, or a container.
     */
    public boolean handleDrop(JComponent target, DropTargetDropEvent e);
}

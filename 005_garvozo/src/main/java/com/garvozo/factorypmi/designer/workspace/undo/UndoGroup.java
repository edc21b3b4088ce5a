/*
 * Undo step for grouping components. Execute asks the workspace handler to wrap the stored
 * components in the stored new group, and undo asks the handler to ungroup that one group.
 */
package com.garvozo.factorypmi.designer.workspace.undo;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class UndoGroup extends AbstractUndoAction {

    WindowWorkspace.Handler handler;
    List<JComponent> components;
    JComponent newGroup;

    public UndoGroup(WindowWorkspace.Handler handler, List<JComponent> components, JComponent newGroup) {
        super("fpmi.Actions.MakeGroup.Undo");
        this.handler = handler;
        this.components = components;
        this.newGroup = newGroup;
    }

    @Override
    public boolean undo() {
        // The handler's ungroup call takes a list of groups, so the single new group is wrapped in
        // a one-element list.
        handler.handleUngroup(Collections.singletonList(newGroup));
        return true;
    }

    @Override
    public boolean execute() {
        handler.handleGroup(components, newGroup);
        return true;
    }
}

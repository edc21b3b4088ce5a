/*
 * Undo step for ungrouping several groups at once. Execute hands all stored groups to the handler
 * to ungroup. Undo regroups each group with its matching child list and then selects the rebuilt
 * groups.
 */
package com.garvozo.factorypmi.designer.workspace.undo;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class UndoUngroup extends AbstractUndoAction {

    WindowWorkspace.Handler handler;
    List<JComponent> groups;
    /**
     * Parallel to groups: entry i holds the children that belonged to the group at position i of
     * groups.
     */
    List<List<JComponent>> components;

    public UndoUngroup(WindowWorkspace.Handler handler, List<JComponent> groups, List<List<JComponent>> components) {
        super("fpmi.Actions.Ungroup.Undo");
        this.handler = handler;
        this.groups = groups;
        this.components = components;
    }

    @Override
    public boolean undo() {
        List<JComponent> toSelect = new ArrayList<JComponent>();
        for (JComponent group : groups) {
            int i = groups.indexOf(group);
            toSelect.add(handler.handleGroup(components.get(i), group));
        }
        // The values returned by handleGroup for each group are what become the workspace
        // selection.
        handler.getWorkspace().setSelectedItems(toSelect);
        return true;
    }

    @Override
    public boolean execute() {
        handler.handleUngroup(groups);
        return true;
    }
}

/*
 * Records component moves and resizes as pairs of old and new bounds so the designer's undo
 * manager can replay them forwards or backwards. Callers add one entry per component, either with
 * explicit bounds or with the component's current layout bounds taken as the old ones. Both
 * execute and undo walk the entries in insertion order and pass each to
 * LayoutManipulator.repositionComponent. The verb and entry count only shape the description and
 * toString text.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;

public class ComponentMoveResizeUndoAction implements UndoManager.UndoAction {
    /**
     * Entries stay in insertion order. Undo replays them in that same order, not in reverse.
     */
    LinkedList<CompMoveInfo> moves = new LinkedList<>();

    String verb;

    public ComponentMoveResizeUndoAction() {
        this("Move/Resize");
    }

    public ComponentMoveResizeUndoAction(String descVerb) {
        verb = descVerb;
    }

    public void add(JComponent comp, Rectangle2D oldBounds, Rectangle2D newBounds) {
        // CompMoveInfo takes new bounds before old, the reverse of this method's parameters.
        moves.add(new CompMoveInfo(comp, newBounds, oldBounds));
    }

    public void add(JComponent comp, Rectangle2D newBounds) {
        // The old bounds are read from the layout now, so this must be called before the component
        // is actually moved.
        add(comp, FPMILayout.getBounds(comp), newBounds);
    }

    public String getDescription() {
        if (moves.isEmpty()) {
            return BundleUtil.get().getStringLenient("Actions.NoAction");
        } else if (moves.size() == 1) {
            // For a single entry the component name is quoted, e.g. "Move/Resize 'Button 1'".
            return verb + " '" + moves.getFirst().comp.getName() + "'";
        } else {
            return verb + " " + moves.size() + " " + BundleUtil.get().getStringLenient("fpmi.Objects.Component.Plural");
        }
    }

    @Override
    public boolean undo() {
        Iterator<CompMoveInfo> iter = moves.iterator();
        while (iter.hasNext()) {
            CompMoveInfo moveInfo = iter.next();
            // The third argument is false only for the last entry, so three entries pass true,
            // true, false.
            LayoutManipulator.repositionComponent(moveInfo.comp, moveInfo.oldBounds, iter.hasNext());
        }
        return true;
    }

    @Override
    public boolean execute() {
        Iterator<CompMoveInfo> iter = moves.iterator();
        while (iter.hasNext()) {
            CompMoveInfo moveInfo = iter.next();
            LayoutManipulator.repositionComponent(moveInfo.comp, moveInfo.newBounds, iter.hasNext());
        }
        return true;
    }

    protected static class CompMoveInfo {
        JComponent comp;
        Rectangle2D newBounds;
        Rectangle2D oldBounds;

        CompMoveInfo(JComponent comp, Rectangle2D newBounds, Rectangle2D oldBounds) {
            this.comp = comp;
            this.newBounds = newBounds;
            this.oldBounds = oldBounds;
        }
    }

    public boolean isGroupSequenceIndependent() {
        return true;
    }

    @Override
    public String toString() {
        if (moves.isEmpty()) {
            return "No Action";
        } else if (moves.size() == 1) {
            return verb + " '" + moves.getFirst().comp.getName() + "' " + moves.getFirst().oldBounds + " -> " + moves.getFirst().newBounds;
        } else {
            return verb + " " + moves.size() + " components";
        }
    }
}

package com.garvozo.factorypmi.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;

/**
 * An abstract UndoAction that pulls its description text from its resource bundle.
 * Subclasses must provide the resourceKey of this entry and implement execute/undo.
 */
public abstract class AbstractUndoAction implements UndoManager.UndoAction {
    /**
     * Bundle key for the description. It is fixed at construction and resolved on every
     * getDescription call, so the text follows the current arguments.
     */
    private String resourceKey;

    public AbstractUndoAction(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    /**
     * returns a descriptive text of this undo action
     */
    public String getDescription() {
        // The args come from getDescriptionArgs. The default is null, for keys whose text has no
        // placeholders.
        return BundleUtil.get().getString(resourceKey, getDescriptionArgs());
    }

    /**
     * Returns arguments for the description.  This method
     * is typically overidden to return currently relevant
     * information, such as the number of items being moved or
     * deleted.
     *
     * @return An array of objects to be used as arguments when the
     *         action's description is rendered as a String.
     */
    protected Object[] getDescriptionArgs() {
        return null;
    }

    /**
     * Indicates whether this action can be combined with other actions in a group
     * independently of their sequence. The default implementation returns false.
     */
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}

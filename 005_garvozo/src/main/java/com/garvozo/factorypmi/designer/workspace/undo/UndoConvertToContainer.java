/*
 * Undo step for turning a group into a plain container. Execute clears the group flag on the held
 * BasicContainer, undo sets it back, and both report success.
 */
package com.garvozo.factorypmi.designer.workspace.undo;

import com.garvozo.factorypmi.application.components.BasicContainer;

public class UndoConvertToContainer extends AbstractUndoAction {

    BasicContainer group;

    public UndoConvertToContainer(BasicContainer group) {
        super("fpmi.Actions.ConvertToContainer.Undo");
        this.group = group;
    }

    @Override
    public boolean undo() {
        group.setGroup(true);
        return true;
    }

    @Override
    public boolean execute() {
        group.setGroup(false);
        return true;
    }
}

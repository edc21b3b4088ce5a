package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Interface for vision components that want to add items to the pop up menu in the designer.
 */
public interface ComponentPopupInitializer<T extends JComponent> {
    /**
     * Called with the designer's current selection; the returned actions are added to the popup
     * menu.
     */
    List<Action> getActions(List<T> selectedComps, WindowWorkspace workspace);
}

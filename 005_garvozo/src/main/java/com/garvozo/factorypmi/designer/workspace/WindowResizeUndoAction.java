/*
 * Records one window resize as an undo step that holds the old and new sizes. execute() applies
 * the new size and undo() restores the old one.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;

import java.awt.Dimension;

import javax.swing.JComponent;

public class WindowResizeUndoAction implements UndoManager.UndoAction {

	TopLevelContainer window;
	Dimension oldSize;
	Dimension newSize;

	public WindowResizeUndoAction(TopLevelContainer window, Dimension oldSize, Dimension newSize) {
		this.window = window;
		this.oldSize = oldSize;
		this.newSize = newSize;
	}

	public String getDescription() {
		return BundleUtil.get().getStringLenient("fpmi.Actions.ResizeWindow.Name");
	}

	public boolean undo() {
		((JComponent)window).setSize(oldSize);
		return true;
	}

	public boolean execute() {
		((JComponent)window).setSize(newSize);
		return true;
	}

	public boolean isGroupSequenceIndependent() {
		return false;
	}
}

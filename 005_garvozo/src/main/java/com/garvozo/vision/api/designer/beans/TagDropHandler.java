/*
 * Callback contract for dropping browsed tag nodes onto a designer component. It receives the
 * designer context and the AWT drop event, and returns a boolean.
 */
package com.garvozo.vision.api.designer.beans;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

import javax.swing.JComponent;

public interface TagDropHandler {

    public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> nodes, JComponent component, DropTargetDropEvent e);

}

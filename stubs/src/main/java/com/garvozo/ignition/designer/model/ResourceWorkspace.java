// Stand-in for the host platform: a workspace of the designer for one kind of resource. The
// designer shows the active workspace's component, menus, toolbars and dockable frames.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

public interface ResourceWorkspace {
    String getKey();

    JComponent getWorkspace();

    MenuBarMerge getMenu();

    List<CommandBar> getToolbars();

    Collection<ResourceWorkspaceFrame> getFrames();

    void onActivation();

    void onDeactivation();
}

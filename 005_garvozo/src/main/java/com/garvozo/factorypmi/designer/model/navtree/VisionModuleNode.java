/*
 * Top-level navigation tree node for the Vision module, with a fixed name of "Vision", localized
 * display text, an icon and the "windows" workspace. Its showPopupMenu override has an empty body,
 * so right-clicking this node opens no menu.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;

import java.awt.Component;
import java.util.List;

import javax.swing.tree.TreePath;

public class VisionModuleNode extends MutableNavTreeNode {

    public VisionModuleNode() {
        setName("Vision");
        setText(BundleUtil.i18n("fpmi.FactoryPMI.Name"));
        setIcon(NavTreeIcon.createIcon("nav/vision.png"));
    }

    @Override
    public String getWorkspaceName() {
        return "windows";
    }

    @Override
    protected boolean isTopLevelNode() {
        return true;
    }

    @Override
    public void showPopupMenu(
        Component source,
        int x,
        int y,
        int modifiers,
        TreePath[] paths,
        List<AbstractNavTreeNode> selection
    ) {}


}

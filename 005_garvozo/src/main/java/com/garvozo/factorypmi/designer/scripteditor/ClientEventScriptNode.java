/*
 * Designer navigation-tree node for client event scripts, rooted at the client script resource
 * type's root path. Its label, icon and tooltip come from fixed resources, it cannot be edited in
 * place, and opening it hands off to the client event script editor held by the Vision designer.
 */
package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import javax.swing.JPopupMenu;

public class ClientEventScriptNode extends AbstractResourceNavTreeNode {

    private final VisionDesignerImpl vision;

    public ClientEventScriptNode(VisionDesignerImpl vision) {
        super(vision.getDesignerContext(), ClientScriptConfig.RESOURCE_TYPE.rootPath());
        this.vision = vision;

        setName("ClientEventScripts");
        setText(BundleUtil.get().getString("fpmi.Actions.ClientEvents.Name"));
        setIcon(NavTreeIcon.createIcon("nav/event-scripts-client.png"));
        setTooltip(BundleUtil.get().getString("fpmi.Actions.ClientEvents.Desc"));
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected void open() {
        vision.getClientEventScriptEditor().open();
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        // Edit actions are offered only when the node is inherited; otherwise this node adds
        // nothing to the popup menu.
        if (isInherited())
            super.addEditActions(menu);
    }
}

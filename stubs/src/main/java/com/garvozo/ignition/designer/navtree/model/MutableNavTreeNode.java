// Stand-in for the host platform: a project browser node whose children are added and removed by
// hand (the project browser's root, a module's node).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.List;

public class MutableNavTreeNode extends AbstractNavTreeNode {

    public MutableNavTreeNode() {
    }

    public MutableNavTreeNode(DesignerContext context) {
        super(context);
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        return new ArrayList<>();
    }

    public void addChild(AbstractNavTreeNode child) {
        checkChildren();
        children.add(child);
        child.install(this);
        if (getModel() != null) {
            getModel().nodesWereInserted(this, new int[]{children.size() - 1});
        }
    }

    public void removeChild(AbstractNavTreeNode child) {
        checkChildren();
        int index = children.indexOf(child);
        if (index >= 0) {
            children.remove(index);
            child.uninstall();
            getModel().nodesWereRemoved(this, new int[]{index}, new Object[]{child});
        }
    }

    @Override
    public void recreate(boolean load) {
        // the children were added by hand, so they are kept
        if (getModel() != null) {
            getModel().nodeStructureChanged(this);
        }
    }
}

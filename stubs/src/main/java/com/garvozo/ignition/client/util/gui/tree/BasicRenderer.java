// Stand-in for the host platform: a tree cell renderer drawing renderable nodes with the icon
// registered for their key (the open icon, when there is one, while expanded), their font style
// and their tooltip.
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BasicRenderer extends DefaultTreeCellRenderer {
    private final Map<Object, Icon> icons = new HashMap<>();
    private final Map<Object, Icon> openIcons = new HashMap<>();

    public void addIcon(Object key, Icon icon) {
        icons.put(key, icon);
    }

    public void addOpenIcon(Object key, Icon icon) {
        openIcons.put(key, icon);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        setToolTipText(null);
        if (value instanceof RenderableTreeNode) {
            RenderableTreeNode node = (RenderableTreeNode) value;
            Object key = node.getIconKey();
            Icon icon = expanded && openIcons.containsKey(key) ? openIcons.get(key) : icons.get(key);
            if (icon != null) {
                setIcon(icon);
            }
            setFont(tree.getFont().deriveFont(node.getFontStyle()));
            setToolTipText(node.getTooltipText());
        } else if (tree != null) {
            setFont(tree.getFont());
        }
        return this;
    }
}

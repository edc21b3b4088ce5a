// Stand-in for the host platform: renders project browser nodes (text, icon, bold/italic) with the
// badges the node adds while it is rendered.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.tree.Badge;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BadgeTreeCellRenderer extends DefaultTreeCellRenderer {
    private final List<Badge> badges = new ArrayList<>();

    public void addBadge(Badge badge, boolean selected) {
        if (badge != null) {
            badges.add(badge);
        }
    }

    public List<Badge> getBadges() {
        return new ArrayList<>(badges);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        badges.clear();
        if (value instanceof AbstractNavTreeNode) {
            AbstractNavTreeNode node = (AbstractNavTreeNode) value;
            setText(node.getText());
            if (node.getIcon() != null) {
                setIcon(expanded && node.getExpandedIcon() != null ? node.getExpandedIcon() : node.getIcon());
            }
            setToolTipText(node.getTooltip());
            int style = (node.isBold() ? Font.BOLD : 0) | (node.isItalic() ? Font.ITALIC : 0);
            setFont(tree.getFont() == null ? null : tree.getFont().deriveFont(style));
            node.addBadges(this, sel);
        }
        return this;
    }
}

// Stand-in for the host platform: a tree cell renderer made of a panel: the node's icon and
// text, followed by any number of small extra icons (badges) that each render adds.
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public class PanelBasedTreeCellRenderer extends JPanel implements TreeCellRenderer {
    private final JLabel label = new JLabel();
    private final List<JLabel> extras = new ArrayList<>();

    public PanelBasedTreeCellRenderer() {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setOpaque(false);
        label.setOpaque(true);
        add(label);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        for (JLabel extra : extras) {
            remove(extra);
        }
        extras.clear();
        label.setText(value == null ? "" : value.toString());
        label.setIcon(UIManager.getIcon(leaf ? "Tree.leafIcon" : expanded ? "Tree.openIcon" : "Tree.closedIcon"));
        label.setToolTipText(null);
        Color bg = UIManager.getColor(sel ? "Tree.selectionBackground" : "Tree.textBackground");
        Color fg = UIManager.getColor(sel ? "Tree.selectionForeground" : "Tree.textForeground");
        label.setBackground(bg != null ? bg : Color.WHITE);
        label.setForeground(fg != null ? fg : Color.BLACK);
        if (tree != null) {
            label.setFont(tree.getFont());
        }
        return this;
    }

    public void setText(String text) {
        label.setText(text);
    }

    public String getText() {
        return label.getText();
    }

    public void setIcon(Icon icon) {
        label.setIcon(icon);
    }

    public Icon getIcon() {
        return label.getIcon();
    }

    /** Adds a badge after the text. */
    public void addIcon(Icon icon) {
        addIcon(icon, null);
    }

    public void addIcon(Icon icon, String tooltip) {
        JLabel extra = new JLabel(icon);
        extra.setToolTipText(tooltip);
        extras.add(extra);
        add(extra);
    }

    /** The badges added for the current row. */
    public int getIconCount() {
        return extras.size();
    }
}

// Stand-in for JIDE Grids combo boxes: a popup panel with a tree; clicking (or Enter on) a valid
// path chooses it and closes the popup.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeChooserPanel extends PopupPanel {
    private final JTree tree;

    public TreeChooserPanel(TreeModel treeModel) {
        super(new BorderLayout());
        tree = new JTree(treeModel);
        setupTree(tree);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                choose(tree.getPathForLocation(e.getX(), e.getY()));
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    choose(tree.getSelectionPath());
                }
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    private void choose(TreePath path) {
        if (path != null && isValidSelection(path)) {
            setSelectedObject(path, true);
        }
    }

    public JTree getTree() {
        return tree;
    }

    /** Called once with the panel's tree, to set it up (renderer, root, expansion). */
    protected void setupTree(JTree tree) {
    }

    /** Whether the path can be chosen. */
    protected boolean isValidSelection(TreePath path) {
        return true;
    }

    @Override
    protected void selectedObjectChanged(Object selected) {
        if (selected instanceof TreePath path) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        } else {
            tree.clearSelection();
        }
    }
}

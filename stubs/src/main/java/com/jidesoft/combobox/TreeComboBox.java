// Stand-in for JIDE Grids combo boxes: a combo box whose popup is a tree; the selected item is the
// TreePath chosen (or text typed, when editable).
package com.jidesoft.combobox;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeComboBox extends AbstractComboBox {
    private TreeModel treeModel;
    private TreeCellRenderer cellRenderer;

    public TreeComboBox() {
        this(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    public TreeComboBox(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(TreeModel treeModel) {
        TreeModel old = this.treeModel;
        this.treeModel = treeModel;
        resetPopupPanel();
        firePropertyChange("treeModel", old, treeModel);
    }

    public TreeCellRenderer getCellRenderer() {
        return cellRenderer;
    }

    public void setCellRenderer(TreeCellRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
        resetPopupPanel();
    }

    /** Sets up the popup's tree; the default puts in the cell renderer, if one was set. */
    protected void setupTree(JTree tree) {
        if (cellRenderer != null) {
            tree.setCellRenderer(cellRenderer);
        }
    }

    /** Whether the path can be chosen. */
    protected boolean isValidSelection(TreePath path) {
        return true;
    }

    /** A path is shown as its last node. */
    @Override
    protected String convertElementToString(Object item) {
        if (item instanceof TreePath path) {
            return String.valueOf(path.getLastPathComponent());
        }
        return super.convertElementToString(item);
    }

    /** The tree panel; by default it asks this combo box to set up the tree and check choices. */
    protected TreeChooserPanel createTreeChooserPanel(TreeModel treeModel) {
        return new TreeChooserPanel(treeModel) {
            @Override
            protected void setupTree(JTree tree) {
                super.setupTree(tree);
                TreeComboBox.this.setupTree(tree);
            }

            @Override
            protected boolean isValidSelection(TreePath path) {
                return TreeComboBox.this.isValidSelection(path);
            }
        };
    }

    @Override
    public PopupPanel createPopupComponent() {
        return createTreeChooserPanel(treeModel);
    }
}

// Stand-in for the host platform: visits the nodes of a tree depth first; visit returns true
// at the node sought, and may clear traverseDeeper to skip a node's children. The children of an
// asynchronous node or a tag browse node are loaded before the search goes below it.
package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeVisitor {
    /** Set by visit: whether to go below the node just visited (true unless cleared). */
    protected boolean traverseDeeper = true;

    public abstract boolean visit(TreeNode node);

    /** The path from the root to the first node the visitor accepts, or null. */
    public static TreePath depthFirstSearch(TreeNode root, TreeVisitor visitor) {
        if (root == null) {
            return null;
        }
        List<TreeNode> path = new ArrayList<>();
        return search(root, visitor, path);
    }

    private static TreePath search(TreeNode node, TreeVisitor visitor, List<TreeNode> path) {
        path.add(node);
        visitor.traverseDeeper = true;
        if (visitor.visit(node)) {
            return new TreePath(path.toArray());
        }
        if (visitor.traverseDeeper) {
            if (node instanceof AbstractAsynchronousTreeNode) {
                ((AbstractAsynchronousTreeNode<?>) node).loadNow();
            } else if (node instanceof AbstractBrowseNode) {
                ((AbstractBrowseNode) node).loadNow();
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                TreePath found = search(node.getChildAt(i), visitor, path);
                if (found != null) {
                    return found;
                }
            }
        }
        path.remove(path.size() - 1);
        return null;
    }

    /** A visitor finding the browse node of a tag path, going only below the path's ancestors. */
    public static TreeVisitor createBrowseTreeVisitor(TagPath target) {
        return new TreeVisitor() {
            @Override
            public boolean visit(TreeNode node) {
                if (!(node instanceof BrowseTreeNode)) {
                    return false;
                }
                TagPath p = ((BrowseTreeNode) node).getTagPath();
                if (p == null) {
                    return false;
                }
                if (p.toStringFull().equalsIgnoreCase(target.toStringFull())) {
                    return true;
                }
                traverseDeeper = p.isAncestorOf(target);
                return false;
            }
        };
    }
}

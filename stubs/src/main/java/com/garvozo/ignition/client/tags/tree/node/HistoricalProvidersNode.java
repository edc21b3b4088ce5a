// Stand-in for the host platform: the root of a historical tag tree: the history providers and,
// below them, what the gateway's history browse ("TagHistory.browse" of a qualified path) lists.
// Nodes load their children when first expanded (blockLoad).
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

public class HistoricalProvidersNode implements TreeNode {
    /** Draws historical nodes by their display name. */
    public static final TreeCellRenderer RENDERER = new DefaultTreeCellRenderer() {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof HistoricalBrowseResultNode) {
                setText(((HistoricalBrowseResultNode) value).getResult().getDisplayName());
            }
            return this;
        }
    };

    protected final ClientTagManager tagManager;
    protected final DefaultTreeModel model;
    protected final QualifiedPath rootPath;
    private List<TreeNode> children;

    public HistoricalProvidersNode(ClientTagManager tagManager, DefaultTreeModel model, QualifiedPath rootPath) {
        this.tagManager = tagManager;
        this.model = model;
        this.rootPath = rootPath == null ? QualifiedPath.ROOT : rootPath;
    }

    /** What the history browse lists below the path. */
    @SuppressWarnings("unchecked")
    protected List<Result> browse(QualifiedPath path) throws Exception {
        Object ret = GatewayConnectionManager.getInstance().getGatewayInterface().invoke("TagHistory.browse", path);
        return ret == null ? new ArrayList<>() : new ArrayList<>(((Results<Result>) ret).getResults());
    }

    private synchronized List<TreeNode> childList() {
        if (children == null) {
            children = new ArrayList<>();
            try {
                for (Result r : browse(rootPath)) {
                    children.add(new HistoricalBrowseResultNode(this, r));
                }
            } catch (Exception e) {
                // no history providers to show
            }
        }
        return children;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return childList().get(childIndex);
    }

    @Override
    public int getChildCount() {
        return childList().size();
    }

    @Override
    public TreeNode getParent() {
        return null;
    }

    @Override
    public int getIndex(TreeNode node) {
        return childList().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(childList());
    }

    @Override
    public String toString() {
        return "Historical Providers";
    }

    /** A node of the historical tree: one browse result, its children loaded when first expanded. */
    public class HistoricalBrowseResultNode implements TreeNode {
        private final TreeNode parent;
        private final Result result;
        private List<TreeNode> nodes;

        public HistoricalBrowseResultNode(TreeNode parent, Result result) {
            this.parent = parent;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

        /** Loads the children now (once), and tells the model. */
        public synchronized void blockLoad() {
            if (nodes != null) {
                return;
            }
            nodes = new ArrayList<>();
            try {
                for (Result r : browse(result.getPath())) {
                    nodes.add(new HistoricalBrowseResultNode(this, r));
                }
            } catch (Exception e) {
                // an empty folder
            }
            if (model != null) {
                model.nodeStructureChanged(this);
            }
        }

        private List<TreeNode> nodes() {
            return nodes == null ? Collections.emptyList() : nodes;
        }

        @Override
        public TreeNode getChildAt(int childIndex) {
            return nodes().get(childIndex);
        }

        @Override
        public int getChildCount() {
            return nodes().size();
        }

        @Override
        public TreeNode getParent() {
            return parent;
        }

        @Override
        public int getIndex(TreeNode node) {
            return nodes().indexOf(node);
        }

        @Override
        public boolean getAllowsChildren() {
            return result.hasChildren();
        }

        @Override
        public boolean isLeaf() {
            return !result.hasChildren();
        }

        @Override
        public Enumeration<? extends TreeNode> children() {
            return Collections.enumeration(nodes());
        }

        @Override
        public String toString() {
            return result.getDisplayName();
        }
    }
}

// Stand-in for the host platform: picks a tag: a tree of the providers' tags and, above it, the
// chosen tag path, which may also be typed. Choosing a node in the tree fires a "selectedNode"
// property change with the node and puts its path in the field.
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

public class TagSelectionTreePanel extends javax.swing.JPanel {
    private final DesignerContext context;
    private final JTree tree = new JTree((javax.swing.tree.TreeModel) null);
    private final JComboBox<String> pathBox = new JComboBox<>();
    private BrowseTreeNode selectedNode;

    public TagSelectionTreePanel(DesignerContext context) {
        super(new BorderLayout(0, 4));
        this.context = context;
        pathBox.setEditable(true);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                Object node = event.getPath().getLastPathComponent();
                if (node instanceof BrowseTreeNode) {
                    ((BrowseTreeNode) node).maybeBrowseAsync();
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        tree.addTreeSelectionListener(e -> {
            TreePath p = e.getNewLeadSelectionPath();
            Object node = p == null ? null : p.getLastPathComponent();
            setSelectedNode(node instanceof BrowseTreeNode ? (BrowseTreeNode) node : null);
        });
        add(pathBox, BorderLayout.NORTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /** A panel over every provider's tags. */
    public static TagSelectionTreePanel fullBrowseTree(DesignerContext context) {
        TagSelectionTreePanel panel = new TagSelectionTreePanel(context);
        panel.setModel(new TagSelectionTreeModel(context,
                () -> ProviderFilteredRootNode.filterFor(context, Collections.emptyList())));
        return panel;
    }

    public DesignerContext getContext() {
        return context;
    }

    public JTree getTree() {
        return tree;
    }

    public void setModel(TagSelectionTreeModel model) {
        tree.setModel(model);
        pathBox.setSelectedItem(null);
        pathBox.getEditor().setItem(null);
        setSelectedNode(null);
    }

    private void setSelectedNode(BrowseTreeNode node) {
        BrowseTreeNode old = selectedNode;
        selectedNode = node;
        if (node != null && node.getTagPath() != null) {
            pathBox.setSelectedItem(node.getTagPath().toStringFull());
        }
        firePropertyChange("selectedNode", old, node);
    }

    public BrowseTreeNode getSelectedNode() {
        return selectedNode;
    }

    /**
     * Shows the path as the chosen one, and selects its node when the tree has loaded it.
     */
    public void setSelectedTagPath(TagPath path) {
        pathBox.setSelectedItem(path == null ? "" : path.toStringFull());
        if (path == null || tree.getModel() == null) {
            return;
        }
        TreePath found = find(new TreePath(tree.getModel().getRoot()), path);
        if (found != null) {
            tree.setSelectionPath(found);
            tree.scrollPathToVisible(found);
        }
    }

    private TreePath find(TreePath parent, TagPath path) {
        Object node = parent.getLastPathComponent();
        if (node instanceof BrowseTreeNode && path.equals(((BrowseTreeNode) node).getTagPath())) {
            return parent;
        }
        if (node instanceof AbstractBrowseNode && !((AbstractBrowseNode) node).isLoaded()) {
            return null;
        }
        int n = tree.getModel().getChildCount(node);
        for (int i = 0; i < n; i++) {
            TreePath found = find(parent.pathByAddingChild(tree.getModel().getChild(node, i)), path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The path in the field, or null when it is blank or not a tag path. */
    public TagPath getComboBoxSelection() {
        Object item = pathBox.isEditable() ? pathBox.getEditor().getItem() : pathBox.getSelectedItem();
        String text = item == null ? "" : item.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return TagPathParser.parse(text);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** What the tree knows of the tag at the path; null when its node is not the selected one. */
    public NodeBrowseInfo getTagInfo(TagPath path) {
        if (selectedNode != null && path != null && path.equals(selectedNode.getTagPath())) {
            return selectedNode.getInfo();
        }
        return null;
    }
}

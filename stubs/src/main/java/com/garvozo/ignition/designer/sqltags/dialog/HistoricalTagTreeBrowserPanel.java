// Stand-in for the host platform: picks historical tags from a tree of the providers' tags; the
// chosen tags are given as historical paths.
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.selection.ProviderFilteredRootNode;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreeModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

public class HistoricalTagTreeBrowserPanel extends JPanel {
    private final DesignerContext context;
    private final JTree tree = new JTree((javax.swing.tree.TreeModel) null);

    public HistoricalTagTreeBrowserPanel(DesignerContext context) {
        super(new BorderLayout());
        this.context = context;
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setDragEnabled(true);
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
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    public JTree getBrowserTree() {
        return tree;
    }

    /** Browses the providers again. */
    public void refresh() {
        tree.setModel(new TagSelectionTreeModel(context,
                () -> ProviderFilteredRootNode.filterFor(context, Collections.emptyList())));
    }

    /** The historical paths of the selected tags. */
    public List<QualifiedPath> getSelectedPaths() {
        List<QualifiedPath> paths = new ArrayList<>();
        TreePath[] selection = tree.getSelectionPaths();
        if (selection != null) {
            for (TreePath p : selection) {
                Object node = p.getLastPathComponent();
                if (node instanceof BrowseTreeNode && ((BrowseTreeNode) node).getTagPath() != null
                        && ((BrowseTreeNode) node).isLeaf()) {
                    paths.add(ClientQualifiedPathUtils.toPathFromHistoricalString(context,
                            ((BrowseTreeNode) node).getTagPath().toStringFull()));
                }
            }
        }
        return paths;
    }
}

// Stand-in for the host platform: the root of a realtime tag tree, above the tag providers:
// providers can be blocked from showing, and a filter decides which other nodes show.
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Predicate;

import javax.swing.tree.TreeNode;

public class FilterableRootNode extends AbstractBrowseNode {
    private final Set<String> blocked = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
    private Predicate<NodeBrowseInfo> filter;

    public FilterableRootNode() {
        super(null);
    }

    /** Hides the provider of that name. */
    public void block(String providerName) {
        blocked.add(providerName);
        if (loaded) {
            setChildren(children, error);
        }
    }

    public boolean isBlocked(String providerName) {
        return blocked.contains(providerName);
    }

    /** The filter of the nodes below the providers; null shows them all. */
    public void setFilter(Predicate<NodeBrowseInfo> filter) {
        this.filter = filter;
    }

    public Predicate<NodeBrowseInfo> getFilter() {
        return filter;
    }

    /** Whether a node shows: a provider when not blocked, another node when the filter takes it. */
    public boolean isAllowed(NodeBrowseInfo info) {
        if (info == null) {
            return true;
        }
        TagPath p = info.getFullPath();
        if (p != null && p.getPathLength() == 0) {
            return p.getSource() == null || !blocked.contains(p.getSource());
        }
        return filter == null || filter.test(info);
    }

    /** Takes the browsed providers less those blocked while the browse ran (both on the event thread). */
    @Override
    protected void setChildren(List<TreeNode> nodes, Throwable failure) {
        List<TreeNode> keep = new ArrayList<>();
        for (TreeNode n : nodes) {
            if (!(n instanceof BrowseTreeNode) || isAllowed(((BrowseTreeNode) n).getInfo())) {
                keep.add(n);
            }
        }
        super.setChildren(keep, failure);
    }

    /** The providers, each as the root of its own tags. */
    @Override
    protected List<TreeNode> browse() throws Exception {
        List<TreeNode> ret = new ArrayList<>();
        if (getTagManager() == null) {
            return ret;
        }
        Results<NodeDescription> providers = getTagManager().browseAsync(new BasicTagPath(""), BrowseFilter.NONE).get();
        if (providers != null) {
            for (NodeDescription d : providers.getResults()) {
                NodeBrowseInfo info = new NodeBrowseInfo(new BasicTagPath(d.getName()), d);
                if (isAllowed(info)) {
                    ret.add(createChild(info));
                }
            }
        }
        return ret;
    }

    /** The root stands above the providers and has no path. */
    @Override
    public TagPath getTagPath() {
        return null;
    }

    @Override
    public NodeBrowseInfo getInfo() {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public String toString() {
        return "Tags";
    }
}

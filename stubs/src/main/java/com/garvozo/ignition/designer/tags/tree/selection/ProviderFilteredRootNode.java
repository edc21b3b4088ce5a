// Stand-in for the host platform: the root of a tag selection tree, listing the tag providers
// less the ones left out.
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.tags.tree.node.FilterableRootNode;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collection;

public class ProviderFilteredRootNode extends FilterableRootNode {
    private final DesignerContext context;

    protected ProviderFilteredRootNode(DesignerContext context) {
        this.context = context;
    }

    /** A root showing every provider except the excluded ones. */
    public static ProviderFilteredRootNode filterFor(DesignerContext context, Collection<String> excludedProviders) {
        ProviderFilteredRootNode root = new ProviderFilteredRootNode(context);
        for (String name : excludedProviders) {
            root.block(name);
        }
        return root;
    }

    public DesignerContext getContext() {
        return context;
    }
}

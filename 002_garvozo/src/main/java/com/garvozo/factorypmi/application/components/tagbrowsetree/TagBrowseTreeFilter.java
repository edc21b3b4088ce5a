package com.garvozo.factorypmi.application.components.tagbrowsetree;

import com.garvozo.factorypmi.application.components.TagBrowseTree;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Decides which browsed nodes the Tag Browse Tree shows. Every node is offered to the tree's
 * filterTag extension function (shown when it is not defined); a tag, as opposed to a folder, is
 * then shown only when its kind is included: historical tags (history enabled) with
 * showHistorical, the others with showRealtime.
 */
public class TagBrowseTreeFilter implements Predicate<NodeBrowseInfo> {
    private final TagBrowseTree tree;
    private final boolean showRealtime;
    private final boolean showHistorical;

    public TagBrowseTreeFilter(TagBrowseTree tree, boolean showRealtime, boolean showHistorical) {
        this.tree = tree;
        this.showRealtime = showRealtime;
        this.showHistorical = showHistorical;
    }

    public boolean isShowRealtime() {
        return showRealtime;
    }

    public boolean isShowHistorical() {
        return showHistorical;
    }

    @Override
    public boolean test(NodeBrowseInfo info) {
        // The info is passed to filterTag, with TRUE as the default. A null result counts as
        // shown; only an explicit false hides the node.
        Boolean show = ExtensionFunction.invoke(tree, tree.getLog(), "filterTag", Boolean.class, Boolean.TRUE, info);
        if (show != null && !show) {
            return false;
        }
        TagObjectType type = info.getObjectType();
        boolean isTag = type == TagObjectType.AtomicTag;
        // Folders and other non-tag types skip the realtime/historical test. When both kinds are
        // shown, no tag read is needed.
        if (!isTag || (showRealtime && showHistorical)) {
            return true;
        }
        // With neither kind shown, every tag is hidden but folders remain.
        if (!showRealtime && !showHistorical) {
            return false;
        }
        // Only this case reads the tag's history setting, once per tested tag.
        return isHistorical(info.getFullPath()) ? showHistorical : showRealtime;
    }

    /** Whether the tag has history enabled; a tag whose setting cannot be read counts as not. */
    protected boolean isHistorical(TagPath path) {
        ClientTagManager tm = tree.getContext() == null ? null : tree.getContext().getTagManager();
        if (tm == null || path == null) {
            return false;
        }
        try {
            // Blocks the calling thread for up to 30 seconds per tag. A timeout, interruption or
            // failed read ends in the catch below.
            List<QualifiedValue> values = tm.readAsync(
                Collections.singletonList(new PropertyAlteredTagPath(path, WellKnownTagProps.HistoryEnabled)))
                .get(30, TimeUnit.SECONDS);
            // Only a value equal to Boolean.TRUE counts; an empty result, a null entry or a null
            // value count as not historical.
            return !values.isEmpty() && values.get(0) != null && Boolean.TRUE.equals(values.get(0).getValue());
        } catch (Exception e) {
            tree.getLog().debug("Unable to read the history setting of " + path, e);
            return false;
        }
    }
}

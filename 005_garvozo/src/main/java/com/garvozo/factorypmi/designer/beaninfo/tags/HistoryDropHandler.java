package com.garvozo.factorypmi.designer.beaninfo.tags;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.interchange.TagHistoryBindingConfig;
import com.garvozo.factorypmi.designer.property.configurators.BindingContext;
import com.garvozo.factorypmi.designer.property.configurators.TagHistoryConfigurator;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.dnd.DropTargetDropEvent;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Tag drop handler of the dataset components: the dropped tags become the paths of a realtime tag
 * history binding on a dataset property. When that property already has a tag history binding,
 * the tags it doesn't hold yet are added to it. Subclasses give the property and the query
 * settings.
 */
public abstract class HistoryDropHandler extends AbstractBindingTagDropHandler {

    private final BeanInfo beanInfo;

    public HistoryDropHandler(BeanInfo beanInfo) {
        super(beanInfo);
        this.beanInfo = beanInfo;
    }

    protected abstract AggregationMode getAggregationMode();

    protected abstract ReturnFormat getReturnFormat();

    /**
     * The dataset property that the history binding goes on. May create the property.
     */
    protected abstract String getDatasetPropertyName(JComponent bean);

    protected abstract int getPollingMode();

    protected abstract int getPollingRate();

    /**
     * The length of the realtime range, in getRangeUnits().
     */
    protected abstract int getRange();

    protected abstract TimeUnits getRangeUnits();

    /**
     * Below 0 returns a row on each change, 0 the natural rows of the history, above 0 that many
     * rows.
     */
    protected abstract int getReturnSize();

    /**
     * The property of the bean with that name, as its bean info declares it; null if none.
     */
    protected FeatureDescriptor findProperty(JComponent bean, String name) {
        return findProperty(name);
    }

    @Override
    public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> nodes, JComponent bean, DropTargetDropEvent e) {
        // An empty or null drop binds nothing and reports the drop as not handled.
        if (nodes == null || nodes.isEmpty()) {
            return false;
        }

        // The binding is registered through the enclosing BindingRoot, so a bean outside any root
        // cannot take a drop.
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
        if (root == null) {
            return false;
        }

        List<String> paths = new ArrayList<>(nodes.size());
        List<String> aliases = new ArrayList<>(nodes.size());
        for (NodeBrowseInfo node : nodes) {
            // One folder anywhere in the drop aborts the whole drop before any binding is touched,
            // so the tags before it are not bound either.
            if (TagObjectType.Folder == node.getObjectType()) {
                ErrorUtil.showError(BundleUtil.i18n("fpmi.TagDragAndDrop.Exceptions.InvalidFolderDrop",
                        beanInfo.getBeanDescriptor().getDisplayName()));
                return false;
            }
            TagPath path = node.getFullPath();
            // The paths and aliases lists stay parallel: index i of one belongs to index i of the
            // other, and the alias is the tag's last path component.
            paths.add(path.toStringFull());
            aliases.add(path.getLastPathComponent());
        }

        String propName = getDatasetPropertyName(bean);
        FeatureDescriptor property = findProperty(bean, propName);
        if (property == null) {
            ErrorUtil.showError("Property \"" + propName + "\" not found on component " + bean.getName());
            return false;
        }

        TagHistoryBindingConfig config;
        PropertyAdapter current = root.getInteractionController().getPropertyAdapter(bean, propName);
        // An existing tag history binding is extended rather than replaced. Only unseen paths are
        // appended, each with its alias, so both lists stay aligned and the binding's other
        // settings are left as they were. A path repeated within the drop is added once, because
        // the second contains check sees the first.
        if (current instanceof TagHistoryAdapter) {
            config = (TagHistoryBindingConfig) ((TagHistoryAdapter) current).getBindingConfiguration();
            for (int i = 0; i < paths.size(); i++) {
                if (!config.tagPaths.contains(paths.get(i))) {
                    config.tagPaths.add(paths.get(i));
                    config.columnAliases.add(aliases.get(i));
                }
            }
        } else {
            // A new binding takes the dropped lists as they are, so a path dropped twice appears
            // twice.
            config = createConfig(paths, aliases);
        }

        return TagHistoryConfigurator.bind(new BindingContext(context, bean, property, root), config);
    }

    /**
     * A realtime query over the last getRange() getRangeUnits() of the paths.
     */
    protected TagHistoryBindingConfig createConfig(List<String> paths, List<String> aliases) {
        TagHistoryBindingConfig config = new TagHistoryBindingConfig();
        config.tagPaths = paths;
        config.columnAliases = aliases;
        config.rangeMode = TagHistoryAdapter.RangeMode.Realtime;
        // The range length and return size are stored as strings.
        config.rangeLength = String.valueOf(getRange());
        config.rangeUnit = getRangeUnits();

        // For example, -1 gives OnChange, 0 gives Natural and 100 gives Fixed. The number itself
        // is stored as returnSize in every mode, for example "-1" for OnChange.
        int returnSize = getReturnSize();
        if (returnSize < 0) {
            config.returnMode = TagHistoryAdapter.ReturnMode.OnChange;
        } else if (returnSize == 0) {
            config.returnMode = TagHistoryAdapter.ReturnMode.Natural;
        } else {
            config.returnMode = TagHistoryAdapter.ReturnMode.Fixed;
        }
        config.returnSize = String.valueOf(returnSize);

        config.aggregationMode = getAggregationMode();
        config.returnFormat = getReturnFormat();
        config.polling = new PollingConfig(getPollingMode(), getPollingRate());
        config.serializableDataset = true;
        return config;
    }
}

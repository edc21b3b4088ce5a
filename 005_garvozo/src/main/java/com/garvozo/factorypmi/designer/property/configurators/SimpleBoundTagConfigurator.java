/*
 * Builds a designer panel that lets the user pick a tag from a tree and binds a component property
 * to it, either as a simple tag binding or as a UDT binding. init fills the tree selection, color
 * mapping and option controls from an existing tag adapter. tryCommit packs the chosen path and
 * options into a DirectTagBindingConfig and passes it to the static bind path, where a helper
 * resolves the tag's browse info, checks type compatibility and installs a new adapter on the
 * controller. The tree's selection listener turns color mapping on for numeric tags and publishes
 * the selected node in the shared namespace.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.AbstractPropertyAdapter;
import com.garvozo.factorypmi.application.binding.AbstractTagAdapter;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.SimpleBoundTagAdapter;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.UDTTagAdapter;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.selection.ProviderFilteredRootNode;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreeModel;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Paint;
import java.awt.event.ItemEvent;
import java.beans.FeatureDescriptor;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Configurator for SimpleBoundTagAdapter and UDTTagAdapter bindings; the static bind methods can
 * also be called without building the panel.
 */
public class SimpleBoundTagConfigurator extends AbstractConfigurator implements BindingNamspaceKeys {

    TagSelectionTreePanel treePanel;
    JPanel colorPanel;
    /**
     * Enabled only while a numeric tag is selected, and shown only when the destination property
     * is a Paint type.
     */
    ColorStateConfig colorConfig;
    TagBindingOptionsPanel optionsPanel;

    /**
     * Builds the components only on the first call because treePanel starts null; later calls skip
     * to resetting the color table.
     */
    protected void initComponents() {
        if (treePanel == null) {
            treePanel = new TagSelectionTreePanel(context);
            
            treePanel.addPropertyChangeListener("selectedNode", evt -> {
                BrowseTreeNode node = (BrowseTreeNode) evt.getNewValue();
                
                boolean colorEnabled = false;
                
                // Meta nodes, a null node and nodes without browse info all leave color mapping
                // disabled; only a Java number type enables it.
                if (node != null && !node.isMetaNode() && node.getInfo() != null) {
                    DataType type = node.getInfo().getDataType();
                    if (type != null) {
                        colorEnabled = TypeUtilities.isNumber(type.getJavaType());
                    }
                }
                colorConfig.setEnabled(colorEnabled);
                // Stored even when node is null, so a cleared selection also replaces the shared
                // "selectedTag" entry.
                getSharedNamespace().put("selectedTag", node);
            });

            optionsPanel = new TagBindingOptionsPanel();
            colorConfig = new ColorStateConfig(true, true, getVisionContext().getCurrentPrefs());
            colorPanel = CommonUI.wrapInTitledPanel(colorConfig, "fpmi.ColorStateConfig.Header");

            JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
            splitPane.add(treePanel);
            splitPane.add(colorPanel);
            splitPane.add(optionsPanel);
            
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            add(splitPane, BorderLayout.CENTER);
        }
        // Runs on every call, so each init starts from a new table built from the
        // "color.mapping.default" preference; init then replaces it with the adapter's own table
        // if there is one.
        colorConfig.setColorStateTable(new ColorStateTable((ColorStateTable)getVisionContext().getCurrentPrefs().getObject("color.mapping.default")));
    }

    @Override
    public void init(VisionDesignerImpl context, Component bean, String propName, PropertyAdapter adapter, InteractionController controller) {
        super.init(context, bean, propName, adapter, controller);
        initComponents();

        // The destination property's type decides both whether an existing color table is loaded
        // and whether the color panel is visible.
        Class targetType = BindUtilities.getPropertyType(getDestPD());
        
        // Only an existing simple or UDT tag binding pre-selects a path here; otherwise the tree
        // is rebuilt later by displayed.
        if (handlesType(adapter)) {
            AbstractTagAdapter tagAdapter = (AbstractTagAdapter) adapter;

            TagPath path = tagAdapter._getTagPath();
            updateTreeModel(context.getDesignerContext(), path);

            // UDT adapters carry no color table, so only a SimpleBoundTagAdapter bound to a Paint
            // property can supply one.
            if (adapter instanceof SimpleBoundTagAdapter && isPaint(targetType)) {
                ColorStateTable cst = ((SimpleBoundTagAdapter) adapter).getColorMappingTable();
                
                if (cst != null) {
                    colorConfig.setColorStateTable(new ColorStateTable(cst));
                }
            }
        }
        
        // tryCommit reads this visibility to decide whether to send a color table, so non-Paint
        // bindings always commit with null.
        colorPanel.setVisible(isPaint(targetType));

        // Resets the options to defaults and then copies them from the adapter when it is a tag
        // adapter.
        optionsPanel.init(getDestPD(), adapter);
    }

    @Override
    public void displayed() {
        // oldAdapter may be null or not a tag adapter; both cases are swallowed and the tree is
        // rebuilt with no selection.
        TagPath tagPath = null;
        
        try {
            AbstractTagAdapter tagAdapter = (AbstractTagAdapter) oldAdapter;
            tagPath = tagAdapter._getTagPath();
        } catch (ClassCastException | NullPointerException ignored) {}

        updateTreeModel(context, tagPath);
    }

    private void updateTreeModel(DesignerContext context, @Nullable TagPath path) {
        // Each call replaces the model with a fresh one whose root is built by
        // ProviderFilteredRootNode.filterFor with an empty list. Any selection is then queued
        // through EDTUtil with a delay of 100 instead of being applied inline.
        TagSelectionTreeModel model = new TagSelectionTreeModel(context, () -> ProviderFilteredRootNode.filterFor(context, Collections.emptyList()));
        // update the tree model
        treePanel.setModel(model);

        // select the tag if it is present
        if (path != null)
            EDTUtil.invokeLater(() -> treePanel.setSelectedTagPath(path), 100);
    }

    /**
     * True for Paint itself and any class that implements it.
     */
    static boolean isPaint(Class targetType) {
        return Paint.class.isAssignableFrom(targetType);
    }

    @Override
    public boolean tryCommit() {
        // The commit uses the panel's combo box selection, not the node last reported by the tree
        // listener.
        TagPath tagPath = treePanel.getComboBoxSelection();

        if (tagPath != null) {
            // The fallback delay is sent in milliseconds, e.g. a spinner value of 2.5 becomes
            // 2500, and bidirectional is sent as true only while its checkbox is both enabled and
            // selected.
            return bind(treePanel.getTagInfo(tagPath), getBindContext(),
                new DirectTagBindingConfig(
                    tagPath.toStringFull(),
                    optionsPanel.isBidirectional(),
                    optionsPanel.getFallbackDelay(),
                    optionsPanel.isOverlayOptOut(),
                    colorPanel.isVisible() ? colorConfig.getColorStateTable() : null
                ));

        } else {
            // Returning false reports the commit as failed, so no binding is changed.
            ErrorUtil.showError("You must specify a tag or tag property.", "Error");
            return false;
        }
    }

    /**
     * Without browse info the helper parses config.tagPath itself and reads the node description
     * from the tag manager.
     */
    public static boolean bind(BindingContext context, DirectTagBindingConfig config) {
        return bind(null, context, config);
    }
    
    /**
     * Returns true only once a new adapter has been installed on the controller; every failure
     * path returns false.
     */
    public static boolean bind(@Nullable NodeBrowseInfo tagInfo, BindingContext context, DirectTagBindingConfig config) {
        return new TagConfiguratorHelper(tagInfo, context, config).update();
    }

    /**
     * Resolves everything in its constructor and applies the binding in update.
     */
    private static class TagConfiguratorHelper {

        @Nullable private final NodeBrowseInfo tagInfo;
        private final BindingContext context;
        private final DirectTagBindingConfig config;
        private final Component bean;
        private final FeatureDescriptor destPD;
        private final String propName;
        private final Class destType;

        @Nullable private final TagObjectType tagObjectType;
        @Nullable private final TagPath tagPath;

        TagConfiguratorHelper(@Nullable NodeBrowseInfo tagInfo, BindingContext context, DirectTagBindingConfig config) {
            // Resolved first because tryGetTagInfo needs the path when no info was passed in.
            tagPath = tryGetTagPath(tagInfo, config);

            // Supplied info wins; otherwise it is looked up, and may still end up null.
            this.tagInfo = tagInfo != null ? tagInfo : tryGetTagInfo(tagPath, context);
            this.context = context;
            this.config = config;

            bean = context.getComponent();
            destPD = context.getProperty();
            destType = BindUtilities.getPropertyType(destPD);
            propName = destPD.getName();
            // Null when the info could not be resolved, in which case neither the folder check nor
            // the UDT-instance test matches.
            tagObjectType = this.tagInfo != null ? this.tagInfo.getObjectType() : null;
        }

        @Nullable
        private static TagPath tryGetTagPath(@Nullable NodeBrowseInfo tagInfo, DirectTagBindingConfig config) {
            try {
                // A parse failure shows the error and yields null, which later makes update return
                // false.
                return tagInfo != null ? tagInfo.getFullPath() : TagPathParser.parse(config.tagPath);
            } catch (IOException e) {
                ErrorUtil.showError(e);
                return null;
            }
        }

        @Nullable
        private static NodeBrowseInfo tryGetTagInfo(@Nullable TagPath tagPath, BindingContext context) {
            if (tagPath == null) {
                return null;
            }

            try {
                // Blocks on the async read of the tag's NodeDescription property. An empty result,
                // a null value or an execution or interrupt failure all yield null info, which the
                // caller tolerates.
                List<QualifiedValue> values = context.getContext().getTagManager()
                    .readAsync(Collections.singletonList(new PropertyAlteredTagPath(tagPath, RuntimeTagProps.NodeDescription)))
                    .get();

                if (values.isEmpty()) {
                    return null;
                }

                NodeDescription description = (NodeDescription) values.get(0).getValue();

                if (description == null) {
                    return null;
                }

                return new NodeBrowseInfo(tagPath, description);
            } catch (ExecutionException | InterruptedException e) {
                return null;
            }
        }

        public boolean update() {
            // Checks run in order: no path, then folder, then adapter creation; the old adapter is
            // removed only after a new one was built, so a failed validation keeps the existing
            // binding.
            if (tagPath == null) {
                return false;
            }

            if (TagObjectType.Folder == tagObjectType) {
                ErrorUtil.showError("You must choose a non-folder tag or tag property in the tree.");
                return false;
            }

            AbstractTagAdapter tagAdapter = isUdt() ? createUdtTagAdapter() : createSimpleTagAdapter();
            
            if (tagAdapter != null) {
                // The old adapter is removed before the new one is initialized and set for the
                // same property name.
                context.getController().removePropertyAdapter(bean, propName);
                AbstractConfigurator.initializeNewPropertyAdapter(tagAdapter, destPD, bean);
                context.getController().setPropertyAdapter(bean, propName, tagAdapter);
                return true;
            }
            
            return false;
        }

        /**
         * True when the node is a UDT instance or the destination's current value is a
         * UDTProperty. If reading that value throws, the result is false even for a UDT node, and
         * the simple path is taken.
         */
        private boolean isUdt() {
            try {
                // True if the newly-selected node is advertised to be a UDT.
                boolean newNodeIsUdt = TagObjectType.UdtInstance == tagObjectType;
                // True if the destination type is specifically a UDTProperty.
                boolean destinationIsUdt = BindUtilities.getQValue(bean, destPD).getValue() instanceof UDTProperty;
                return newNodeIsUdt || destinationIsUdt;
            } catch (Exception e) {
                return false;
            }
        }

        @Nullable
        private AbstractTagAdapter createUdtTagAdapter() {
            // The sub type id names the UDT's type; it falls back to an empty string when no info
            // is available.
            String parentType = tagInfo != null ? tagInfo.getSubTypeId() : "";

            // ensure proper destination type
            if (destType != UDTProperty.class) {
                // Requires exactly UDTProperty.class; a subclass would also be rejected.
                ErrorUtil.showError(String.format("You selected a user-defined tag of type \"%s\", but are attempting to bind it to a %s.", parentType, destType.getSimpleName()));
                return null;
            }

            // read the destination UDT property
            UDTProperty udt;
            try {
                udt = (UDTProperty) BindUtilities.getQValue(bean, destPD).getValue();
            } catch (Exception e) {
                ErrorUtil.showError(e);
                return null;
            }

            // parse tag type path and tag source
            TagPath parentPath;
            try {
                // Builds the UDT type's path on the same source as the selected tag; a null sub
                // type id is caught together with parse errors.
                parentPath = TagPathParser.parse(tagPath.getSource(), parentType);
            } catch (IOException | NullPointerException e) {
                ErrorUtil.showError(e);
                return null;
            }

            // check that the selected tag's type inherits from the property's type
            TagPath expectedType = udt.getQualifiedType();

            // The property's declared UDT type must be an ancestor of the selected tag's type, as
            // judged by the tag manager.
            if (!context.getContext().getTagManager().isAncestorOf(expectedType, parentPath)) {
                String msg = String.format("You selected a tag of type \"%s\", but that type doesn't inherit from " +
                    "the property's type (\"%s\").", parentPath, udt.getQualifiedType());
                ErrorUtil.showError(msg);
                return null;
            }

            // UDT bindings never get a color mapping table.
            UDTTagAdapter binder = new UDTTagAdapter();
            binder._setTagPath(tagPath);
            binder.setBidirectional(config.bidirectional);
            binder.setOverlayOptOut(config.overlayOptOut);
            binder.setFallbackDelay(config.fallbackDelay);

            return binder;
        }

        /**
         * The source type comes from the tag's data type, else from the current adapter's value
         * class, else stays null.
         */
        private AbstractTagAdapter createSimpleTagAdapter() {
            PropertyAdapter currentAdapter = context.getController().getPropertyAdapter(bean, propName);
            Class sourceType = null;

            if (tagInfo != null) {
                sourceType = tagInfo.getDataType().getJavaType();
            }
            else if (currentAdapter instanceof AbstractPropertyAdapter) {
                sourceType = ((AbstractPropertyAdapter) currentAdapter).getValueClass();
            }

            boolean isProp = tagObjectType == TagObjectType.Property;

            // Accepts the binding when the node is a property, the types are assignable, a String
            // feeds a Paint, or a number feeds a Paint with a color table. For example, a String
            // tag bound to a Color property passes through the third test whatever isAssignable
            // returns.
            if (!(isProp
                  || TypeUtilities.isAssignable(destType, sourceType)
                  || (isPaint(destType) && sourceType == String.class)
                  || (isPaint(destType) && TypeUtilities.isNumber(sourceType) && config.colorStateTable != null))) {
                // A null source type is shown as the text "null" in the message.
                String message = MessageFormat.format("<html>The type of this tag (<b>{0}</b>) is not " +
                        "assignment-compatible<br>with the type of the property you are binding to (<b>{1}</b>).",
                    sourceType == null ? "null" : sourceType.getSimpleName(),
                    destType.getSimpleName());
                ErrorUtil.showError(message, "Error");
                return null;
            }

            // propagate the selection
            SimpleBoundTagAdapter binder = new SimpleBoundTagAdapter();
            binder._setTagPath(tagPath);
            binder.setBidirectional(config.bidirectional);
            binder.setOverlayOptOut(config.overlayOptOut);
            binder.setFallbackDelay(config.fallbackDelay);

            // apply color mapping if necessary
            if (isPaint(destType) && TypeUtilities.isNumber(sourceType) && config.colorStateTable != null) {
                binder.setColorMappingTable(config.colorStateTable);
            }
            return binder;
        }
    }

    @Override
    public boolean handlesType(PropertyAdapter adapter) {
        // Decides whether init pre-fills the panel from the existing adapter.
        return adapter instanceof SimpleBoundTagAdapter || adapter instanceof UDTTagAdapter;
    }

    /**
     * Holds the bidirectional, fallback delay and overlay opt-out options shared by the tag
     * binding dialog.
     */
    public static class TagBindingOptionsPanel extends JPanel {
        JCheckBox bidirectional = new JCheckBox(BundleUtil.get().getString("fpmi.Configurators.Bidirectional.Name"));
        JCheckBox overlayOptOut;
        JSpinner fallbackDelay;

        public TagBindingOptionsPanel() {
            super(new MigLayout("ins 8"));

            bidirectional.setToolTipText(BundleUtil.get().getString("fpmi.Configurators.Bidirectional.Tooltip"));
            // Spinner values are in seconds: default 2.5, range 0 to 999, step 0.5;
            // getFallbackDelay converts them to milliseconds.
            fallbackDelay = new JSpinner(new SpinnerNumberModel(2.5, 0.0, 999.0, 0.5));
            fallbackDelay.setToolTipText(BundleUtil.get().getString("fpmi.Configurators.FallbackDelay.Tooltip"));
            overlayOptOut = new JCheckBox(BundleUtil.get().getString("fpmi.Configurators.OverlayOptOut.Name"));
            overlayOptOut.setToolTipText(BundleUtil.get().getString("fpmi.Configurators.OverlayOptOut.Tooltip"));

            add(HeaderLabel.forKey("words.options"), "spanx 5, wrap r");

            JPanel container = new JPanel(new MigLayout("ins 0"));
            container.add(bidirectional);
            container.add(new JLabel(BundleUtil.get().getString("fpmi.Configurators.FallbackDelay.Name")));
            container.add(fallbackDelay);
            container.add(overlayOptOut);

            add(container, "pad 0 8 0 8");

            // the fallback delay is only enabled while bidirectional is selected
            bidirectional.addItemListener(e -> {
                boolean sel = (e.getStateChange() == ItemEvent.SELECTED);
                fallbackDelay.setEnabled(sel);
            });
        }

        /**
         * Defaults are set first so that a non-tag adapter, or null, leaves the panel at its
         * defaults.
         */
        public void init(FeatureDescriptor destPD, PropertyAdapter adapter) {
            bidirectional.setSelected(false);
            overlayOptOut.setSelected(false);
            fallbackDelay.setValue(2.5);

            if (adapter instanceof AbstractTagAdapter) {
                AbstractTagAdapter tagAdapter = (AbstractTagAdapter) adapter;
                bidirectional.setSelected(tagAdapter.isBidirectional());
                overlayOptOut.setSelected(tagAdapter.isOverlayOptOut());
                // The adapter stores milliseconds; e.g. 1500 shows as 1.5, and negative values are
                // clamped to 0.
                fallbackDelay.setValue(Math.max(0.0, tagAdapter.getFallbackDelay() / 1000.0));
            }

            // Bidirectional is disabled for properties that cannot be bound both ways, and the
            // delay is enabled only when bidirectional is both enabled and selected.
            bidirectional.setEnabled(BindUtilities.isPropertyBindable(destPD));
            fallbackDelay.setEnabled(bidirectional.isEnabled() && bidirectional.isSelected());
        }

        public boolean isBidirectional() {
            // A checked but disabled box still counts as not bidirectional.
            return bidirectional.isEnabled() && bidirectional.isSelected();
        }

        public boolean isOverlayOptOut() {
            return overlayOptOut.isSelected();
        }

        public int getFallbackDelay() {
            Number n = (Number) fallbackDelay.getValue();
            // Rounds seconds to whole milliseconds, e.g. 0.5 gives 500.
            return (int) Math.round(n.doubleValue() * 1000.0);
        }
    }

    @Override
    public DynamicDataConfigurator.BindingCategory getBindingCategory() {
        // Places this configurator under the Tag binding category.
        return DynamicDataConfigurator.BindingCategory.Tag;
    }
}

package com.garvozo.factorypmi.designer.beaninfo.tags;

import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.designer.property.configurators.BindingContext;
import com.garvozo.factorypmi.designer.property.configurators.SimpleBoundTagConfigurator;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.dnd.DropTargetDropEvent;
import java.beans.BeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * The tag drop handler that most bean infos install. It holds a map from tag properties to
 * component properties: dropping a tag binds the component property mapped to the tag's Value to
 * the tag itself, and each other mapped component property to that property of the tag.
 * Bindings are two-way unless they are added as one-way.
 */
public class DefaultTagDropHandler extends AbstractBindingTagDropHandler {

    /**
     * Fallback delay, in ms, of the tag bindings made by a drop.
     */
    public static final int FALLBACK_DELAY = 2500;

    private static final LoggerEx log = LogUtil.getLogger("designer.tag-drop");

    /**
     * Gives the display name in the folder-drop error and the bean name in the skip log.
     */
    private final BeanInfo beanInfo;

    /**
     * By tag property name (tag properties of two kinds can stand for one name), in the order
     * added; adding a tag property again replaces its earlier configuration.
     */
    private final Map<String, BindConfiguration> bindings = new LinkedHashMap<>();
    /**
     * Same keys as bindings and always put together, so a binding name can be turned back into its
     * tag Property.
     */
    private final Map<String, Property> tagProperties = new LinkedHashMap<>();

    public DefaultTagDropHandler(BeanInfo beanInfo) {
        super(beanInfo);
        this.beanInfo = beanInfo;
    }

    public void addBinding(Property tagProperty, String componentProperty) {
        addBinding(tagProperty, componentProperty, false);
    }

    public void addBinding(Property tagProperty, String componentProperty, boolean oneWay) {
        // Built through createBasicBindConfig, so a subclass can supply its own configuration.
        addBinding(tagProperty, createBasicBindConfig(componentProperty, oneWay));
    }

    public void addBinding(Property tagProperty, BindConfiguration config) {
        // A LinkedHashMap keeps a replaced key at its first position, so adding again changes the
        // config but not the order.
        bindings.put(tagProperty.getName(), config);
        tagProperties.put(tagProperty.getName(), tagProperty);
    }

    /**
     * The tag property is only read into the component property; edits are never written back.
     */
    public void addOneWayBinding(Property tagProperty, String componentProperty) {
        addBinding(tagProperty, componentProperty, true);
    }

    public BindConfiguration createBasicBindConfig(String componentProperty, boolean oneWay) {
        return new BasicBindConfiguration(componentProperty, oneWay);
    }

    /**
     * Each node is handled in turn until one fails. A node pointing at the tag (or its Value) is a
     * value drop; a node pointing at another tag property binds what that property is mapped to,
     * or, when it is not mapped, is bound like a value.
     */
    @Override
    public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> nodes, JComponent bean, DropTargetDropEvent e) {
        // With no nodes, nothing is bound and the drop is refused.
        if (nodes == null || nodes.isEmpty()) {
            return false;
        }

        boolean success = true;
        for (NodeBrowseInfo node : nodes) {
            // Stops at the first failure; bindings made for earlier nodes are kept.
            if (!success) {
                break;
            }

            // A folder anywhere refuses the whole drop with an error, even after earlier nodes
            // were bound.
            if (TagObjectType.Folder == node.getObjectType()) {
                ErrorUtil.showError(BundleUtil.i18n("fpmi.TagDragAndDrop.Exceptions.InvalidFolderDrop",
                        beanInfo.getBeanDescriptor().getDisplayName()));
                return false;
            }

            Property prop = node.getFullPath().getProperty();
            // A null property means the tag itself. A property node without its own mapping takes
            // the Value mapping, bound to that property node.
            if (isValue(prop) || !bindings.containsKey(prop.getName())) {
                success = handleValueDrop(context, node, bean);
            } else {
                success = processBinding(context, node, bean, bindings.get(prop.getName()));
            }
        }
        return success;
    }

    /**
     * Binds the Value mapping to the dropped node, then, when the node is the tag itself, every
     * other mapping to its tag property. The result is that of the value binding; without a Value
     * mapping it is that of the other bindings.
     */
    protected boolean handleValueDrop(DesignerContext context, NodeBrowseInfo tag, JComponent bean) {
        BindConfiguration valueConfig = bindings.get(WellKnownTagProps.Value.getName());
        boolean valueBound = false;
        if (valueConfig != null) {
            // A failed value binding stops before any other mapping is tried.
            if (!processValueBinding(context, tag, bean, valueConfig)) {
                return false;
            }
            valueBound = true;
        }

        TagPath path = tag.getFullPath();
        if (!isValue(path.getProperty())) {
            // A property node that is not mapped stands for a value only.
            return valueBound;
        }

        // Starts from the value result so that, without a Value mapping, any other binding can
        // make the drop succeed.
        boolean anyBound = valueBound;
        for (Map.Entry<String, BindConfiguration> entry : bindings.entrySet()) {
            if (!WellKnownTagProps.Value.getName().equals(entry.getKey())) {
                // The non-short-circuit |= calls processBinding for every mapping, even after one
                // has succeeded. tagProperties has every key of bindings, so this lookup is never
                // null.
                anyBound |= processBinding(context, path, tagProperties.get(entry.getKey()), bean, entry.getValue());
            }
        }
        // With a Value mapping, its result alone counts: Value bound with another mapping failing
        // still gives true. Without one, the result is true when at least one other mapping bound.
        return valueConfig != null ? valueBound : anyBound;
    }

    /**
     * Whether a node's tag property stands for the tag's value: none, or Value.
     */
    private static boolean isValue(Property prop) {
        return prop == null || WellKnownTagProps.Value.getName().equals(prop.getName());
    }

    /**
     * Binds the configuration of the tag's Value to the dropped node. Subclasses choose another
     * property here by the tag's data type.
     */
    protected boolean processValueBinding(DesignerContext context, NodeBrowseInfo tag, JComponent bean, BindConfiguration config) {
        // Hook for subclasses; by default the configuration is bound as it is.
        return processBinding(context, tag, bean, config);
    }

    /**
     * Binds every component property of the configuration to the node. All are tried; the result
     * is true only when all were bound.
     */
    protected boolean processBinding(DesignerContext context, NodeBrowseInfo tag, JComponent bean, BindConfiguration config) {
        boolean success = true;
        for (BasicBindConfiguration basic : config.getBasicConfigurations()) {
            // &= doesn't short-circuit, so bind runs for every property even after a failure.
            success &= bind(context, tag, bean, basic.getPropertyName(), basic.isOneWay());
        }
        return success;
    }

    /**
     * Binds the component property to the given property of the tag at the path.
     */
    protected boolean processBinding(DesignerContext context, TagPath path, Property tagProperty, JComponent bean, String componentProperty, boolean oneWay) {
        return processBinding(context, path, tagProperty, bean, createBasicBindConfig(componentProperty, oneWay));
    }

    protected boolean processBinding(DesignerContext context, TagPath path, Property tagProperty, JComponent bean, BindConfiguration config) {
        return processBinding(context, propertyNode(path, tagProperty), bean, config);
    }

    /**
     * A browse node for one property of the tag at the path, typed from the property's class.
     */
    protected NodeBrowseInfo propertyNode(TagPath path, Property tagProperty) {
        TagPath propPath = new PropertyAlteredTagPath(path, tagProperty);
        // No browse result exists for a single property, so its description is built from the
        // Property: its name, the data type of its Java class, and the Property object type.
        NodeDescription description = new NodeDescription.NodeDescriptionBuilder()
                .name(tagProperty.getName())
                .dataType(DataType.getTypeForClass(tagProperty.getType()))
                .objectType(TagObjectType.Property)
                .build();
        return new NodeBrowseInfo(propPath, description);
    }

    /**
     * A property that the bean info doesn't declare is skipped (false); a property that can't be
     * bound on the component shows an error (false).
     */
    protected boolean bind(DesignerContext context, NodeBrowseInfo tag, JComponent bean, String componentProperty, boolean oneWay) {
        // A missing property is only logged at debug; no error dialog is shown.
        if (findProperty(componentProperty) == null) {
            log.debugf("%s declares no property \"%s\"; tag drop binding skipped.",
                    beanInfo.getBeanDescriptor().getName(), componentProperty);
            return false;
        }

        BindingContext bindContext;
        try {
            bindContext = BindingContext.create(context, bean, componentProperty);
        } catch (IllegalArgumentException ex) {
            ErrorUtil.showError(ex);
            return false;
        }

        // Two-way unless oneWay. The path string is the full one, including any property part.
        DirectTagBindingConfig config = new DirectTagBindingConfig(tag.getFullPath().toStringFull(), !oneWay,
                FALLBACK_DELAY, false, null);
        return SimpleBoundTagConfigurator.bind(tag, bindContext, config);
    }

    /**
     * How a tag property is bound: to one component property or to several.
     */
    public interface BindConfiguration {

        /**
         * The single-property configurations this one stands for, in order.
         */
        List<BasicBindConfiguration> getBasicConfigurations();
    }

    /**
     * Binds one component property, two-way or one-way.
     */
    public static class BasicBindConfiguration implements BindConfiguration {

        private final String propertyName;
        private final boolean oneWay;

        public BasicBindConfiguration(String propertyName, boolean oneWay) {
            this.propertyName = propertyName;
            this.oneWay = oneWay;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public boolean isOneWay() {
            return oneWay;
        }

        @Override
        public List<BasicBindConfiguration> getBasicConfigurations() {
            // A single-element list of this configuration that cannot be changed.
            return Collections.singletonList(this);
        }
    }

    /**
     * Binds several component properties to the same tag property, e.g. the control and the
     * indicator value of a button.
     */
    public static class MultiBindConfiguration implements BindConfiguration {

        private final List<BindConfiguration> configs;

        public MultiBindConfiguration(BindConfiguration... configs) {
            // Arrays.asList wraps the varargs array without copying, so if a caller passes an
            // array and later changes it, this list changes too.
            this.configs = Arrays.asList(configs);
        }

        @Override
        public List<BasicBindConfiguration> getBasicConfigurations() {
            // A new list on each call, flattened in argument order through nested configurations;
            // duplicates are kept, so a property given twice is bound twice.
            List<BasicBindConfiguration> ret = new ArrayList<>();
            for (BindConfiguration config : configs) {
                ret.addAll(config.getBasicConfigurations());
            }
            return ret;
        }
    }
}

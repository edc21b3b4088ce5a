/*
 * Builds a lazily loaded Swing tree of a binding root's components and their properties. The root
 * node lists the root's own properties, then either the window's root container or, for a
 * container root, its child components. Container nodes list their properties followed by sorted
 * child components; plain component nodes list only properties. Property lists hold every property
 * or only bound ones, depending on the onlyBound flag fixed at construction. A UDT-typed property
 * expands into element nodes for its first-level sub-paths, and each element expands to the paths
 * whose parent is its own, sorted with folders first. Path lookups search the tree depth-first for
 * a matching node.
 */
package com.garvozo.factorypmi.designer.property.configurators.comptree;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.UDTSubPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyNode;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.application.binding.util.UDTPropertyNode;
import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ComponentPropertyTreeModel extends DefaultTreeModel {
    /**
     * Supplies the tag manager used to fetch UDT type definitions while expanding UDT properties.
     */
    private DesignerContext context;
    /**
     * When true, every node built by this model, including those after setRoot, lists only bound
     * properties.
     */
    private boolean onlyBound;

    public ComponentPropertyTreeModel(DesignerContext context, BindingRoot root) {
        this(context, root, false);
    }

    public ComponentPropertyTreeModel(DesignerContext context, BindingRoot root, boolean onlyBound) {
        // The root is set after super because RootNode is an inner class, and creating it needs
        // this model instance.
        super(null);
        this.onlyBound = onlyBound;
        this.context = context;
        setRoot(new RootNode(root));
    }

    /**
     * Swaps in a new RootNode for the given root, replacing the whole tree and discarding any
     * loaded children.
     */
    public void setRoot(BindingRoot root) {
        setRoot(new RootNode(root));
    }

    /**
     * Matches by identity, so the path leads to the first ComponentNode that wraps this exact
     * component instance.
     */
    public TreePath getPathToRoot(final Component component) {
        return TreeVisitor.depthFirstSearch(root, new TreeVisitor() {
            public boolean visit(TreeNode node) {
                return node instanceof ComponentNode && ((ComponentNode) node).getComponent() == component;
            }
        });
    }

    /**
     * Matches any PropertyTreeNode, standard or UDT element, whose property equals the argument.
     */
    public TreePath getPathToRoot(final PropertyNode property) {
        return TreeVisitor.depthFirstSearch(root, new TreeVisitor() {
            public boolean visit(TreeNode node) {
                return node instanceof PropertyTreeNode &&
                  ((PropertyTreeNode) node).getProperty().equals(property);
            }
        });
    }

    /**
     * Children are copied out, each cast to JComponent, then sorted before being wrapped.
     * Containers become ContainerNode so they expand into their own children; all others become
     * plain ComponentNode.
     */
    private void createContainerChildren(TreeNode parent, VisionContainer container, List<TreeNode> list) {
        int count = container.getComponentCount();
        List<JComponent> components = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            components.add((JComponent) container.getComponent(i));
        }
        components.sort(COMPONENT_COMPARATOR);

        for (JComponent c : components) {
            if (c instanceof VisionContainer) {
                list.add(new ContainerNode(parent, (VisionContainer) c));
            } else {
                list.add(new ComponentNode(parent, c));
            }
        }
    }

    /**
     * Appends to the caller's list, so callers decide whether properties come before components.
     */
    private void createPropertyChildren(TreeNode parent, JComponent component, List<TreeNode> list) {
        List<PropertyNode> props = onlyBound ?
          BindUtilities.getBoundProperties(component) :
          BindUtilities.getAllProperties(component);
        for (PropertyNode prop : props) {
            list.add(new StandardPropertyTreeNode(parent, prop));
        }
    }

    /**
     * Top of the tree, wrapping the binding root; the root must also be a JComponent because of
     * the cast.
     */
    private class RootNode extends ComponentNode {
        BindingRoot root;

        public RootNode(BindingRoot root) {
            super(null, (JComponent) root);
            this.root = root;
        }

        @Override
        protected List<TreeNode> loadChildren() {
            List<TreeNode> list = new ArrayList<>();

            createPropertyChildren(this, (JComponent) root, list);

            // A window shows its root container as a single child node, a container root shows its
            // children directly, and any other root shows only its properties.
            if (root instanceof FPMIWindow) {
                VisionContainer rc = ((FPMIWindow) root).getRootContainer();
                list.add(new ContainerNode(this, rc));
            } else if (root instanceof VisionContainer) {
                createContainerChildren(this, (VisionContainer) root, list);
            }

            return list;
        }
    }

    private class ContainerNode extends ComponentNode {
        VisionContainer container;

        public ContainerNode(TreeNode parent, VisionContainer container) {
            super(parent, (JComponent) container);
            this.container = container;
        }

        @Override
        protected List<TreeNode> loadChildren() {
            List<TreeNode> list = new ArrayList<>();

            createPropertyChildren(this, (JComponent) container, list);
            createContainerChildren(this, container, list);

            return list;
        }
    }

    /**
     * Base lazy node for a component; its label is the component's name.
     */
    class ComponentNode extends AbstractLazyLoadingTreeNode<TreeNode> {
        protected JComponent component;

        public ComponentNode(TreeNode parent, JComponent component) {
            super(parent);
            this.component = component;
        }

        protected List<TreeNode> loadChildren() {
            List<TreeNode> list = new ArrayList<>();
            createPropertyChildren(this, component, list);
            return list;
        }

        public String toString() {
            return component.getName();
        }

        public JComponent getComponent() {
            return component;
        }
    }

    /**
     * Shared view of standard and UDT element nodes, so the renderer and panel can treat both
     * alike; folder nodes are never returned as selected properties.
     */
    interface PropertyTreeNode {
        PropertyNode getProperty();
        boolean isFolder();
    }

    class StandardPropertyTreeNode extends AbstractLazyLoadingTreeNode<UDTElementNode> implements PropertyTreeNode {
        PropertyNode property;

        public StandardPropertyTreeNode(TreeNode parent, PropertyNode property) {
            super(parent);
            this.property = property;
        }

        public String toString() {
            // For example, a bound, non-dynamic property shown as "Text" of type String renders as
            // bold black "Text" followed by "(String)" in green italics. Dynamic properties are
            // blue instead of black.
            String color = property instanceof DynamicPropertyNode ? "blue" : "black";
            String weight = BindUtilities.isBound(property.getParent(), property.getProperty().getName()) ?
              "bold" : "normal";

            return String.format("<html><span style='color: %s; font-weight: %s'>%s</span>&nbsp;&nbsp;<span style='color: green; font-style: italic'>(%s)</span>", color, weight, property.getProperty().getDisplayName(), property.getType().getSimpleName());
        }

        /**
         * Only properties declared with the UDTProperty type can be expanded.
         */
        public boolean getAllowsChildren() {
            return property.getType() == UDTProperty.class;
        }

        public PropertyNode getProperty() {
            return property;
        }

        public boolean isFolder() {
            return false;
        }

        /**
         * The UDT is read from the property's current value, and a null value gives null children.
         * When the UDT has no driving tag path, its definition is first refreshed from the tag
         * manager by its qualified type. Only sub-paths of length one become direct children.
         */
        protected List<UDTElementNode> loadChildren() {
            if (getAllowsChildren()) {
                List<UDTElementNode> children = new ArrayList<>();
                UDTProperty udt = (UDTProperty) property.getQValue().getValue();

                if (udt == null) {
                    return null;
                } else if (udt.getDrivingTagPath() == null) {
                    TagPath typePath = udt.getQualifiedType();
                    udt.updateDefinition(context.getTagManager().getTypeDefinition(typePath), true);
                }

                for (TagPath path : udt.getSubProperties()) {
                    if (path.getPathLength() == 1) {
                        children.add(new UDTElementNode(this, property, path));
                    }
                }

                Collections.sort(children);
                return children;
            } else {
                return null;
            }
        }
    }

    /**
     * Node for one sub-property of a UDT property, identified by its tag path under the base
     * property.
     */
    private class UDTElementNode
            extends AbstractLazyLoadingTreeNode<UDTElementNode>
            implements PropertyTreeNode, Comparable<UDTElementNode> {
        UDTPropertyNode node;

        public UDTElementNode(TreeNode parent, PropertyNode udt, TagPath path) {
            super(parent);
            node = new UDTPropertyNode(udt, new UDTSubPropertyDescriptor(udt.getProperty(), path));
        }

        public PropertyNode getProperty() {
            return node;
        }

        /**
         * Forces the children to load in order to answer. A node is therefore a folder exactly
         * when some sub-path lies under it, and sorting or labelling it also triggers loading.
         */
        public boolean getAllowsChildren() {
            checkChildren();
            return getChildCount() > 0;
        }

        public boolean isFolder() {
            return getAllowsChildren();
        }

        /**
         * Re-reads the base property's UDT value on each load and keeps the sub-paths whose parent
         * path equals this node's path.
         */
        protected List<UDTElementNode> loadChildren() {
            UDTProperty property = (UDTProperty) node.getBaseProperty().getQValue().getValue();
            List<UDTElementNode> children = new ArrayList<>();
            TagPath path = node.getTagPath();

            for (TagPath subPath : property.getSubProperties()) {
                if (subPath.getParentPath().equals(path)) {
                    children.add(new UDTElementNode(this, node.getBaseProperty(), subPath));
                }
            }

            Collections.sort(children);
            return children;
        }

        /**
         * Folders sort before leaves. Within the same kind, an item named "meta" in any case sorts
         * first, then names compare ignoring case. For example, leaves "Value", "Meta" and "alarm"
         * sort as Meta, alarm, Value.
         */
        public int compareTo(UDTElementNode that) {
            if (isFolder() == that.isFolder()) {
                if (that.node.getTagPath().getItemName().equalsIgnoreCase("meta")) {
                    return 1;
                } else if (node.getTagPath().getItemName().equalsIgnoreCase("meta")) {
                    return -1;
                }

                return node.getTagPath().getItemName().compareToIgnoreCase(that.node.getTagPath().getItemName());
            } else {
                if (isFolder()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }

        /**
         * Folders show only their item name; leaves also show the type's simple name in green
         * italics.
         */
        public String toString() {
            if (isFolder()) {
                return String.format("<html><span style='color: blue'>%s</span>", node.getTagPath().getItemName());
            } else {
                return String.format("<html><span style='color: blue'>%s</span>&nbsp;&nbsp;<span style='color: green; font-style: italic'>(%s)</span>", node.getTagPath().getItemName(), node.getType().getSimpleName());
            }
        }
    }

    /**
     * Containers sort first, by name ignoring case. Other components are grouped by full class
     * name, compared case-sensitively, and within one class they sort by name ignoring case.
     */
    private static Comparator<JComponent> COMPONENT_COMPARATOR = (compA, compB) -> {
        boolean aIsContainer = compA instanceof VisionContainer;
        boolean bIsContainer = compB instanceof VisionContainer;

        if (aIsContainer && bIsContainer) {
            return compA.getName().compareToIgnoreCase(compB.getName());
        } else if (aIsContainer) {
            return -1;
        } else if (bIsContainer) {
            return 1;
        } else if (compA.getClass() == compB.getClass()) {
            return compA.getName().compareToIgnoreCase(compB.getName());
        } else {
            return compA.getClass().getName().compareTo(compB.getClass().getName());
        }
    };

}

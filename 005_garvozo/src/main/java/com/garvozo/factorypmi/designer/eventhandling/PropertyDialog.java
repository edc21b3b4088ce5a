package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.configurators.comptree.ComponentPropertyTreePanel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Modal picker for a component property path, returned in the form "{path.property}" with the
 * delimiters below.
 */
public class PropertyDialog {

    private ComponentPropertyTreePanel treePanel;
    private Component parent;

    public final static String OPEN_DELIM = "{";
    public final static String CLOSE_DELIM = "}";
    public final static String SOURCE = "$";
    /**
     * Each PARENT after SOURCE moves up one container from the source, so "$\\.Label" means go up
     * two levels, then down to Label.
     */
    public final static String PARENT = "\\";

    BindingRoot root;

    public PropertyDialog(VisionDesignerImpl fpmi, Component parent, BindingRoot root, boolean onlyBound) {
        this.parent = parent;
        this.root = root;
        treePanel = new ComponentPropertyTreePanel(fpmi, root, onlyBound);
        treePanel.setBorder(null);
    }

    public void setBindingRoot(BindingRoot root) {
        this.root = root;
        treePanel.setRoot(root);
    }

    public BindingRoot getBindingRoot() {
        return root;
    }

    /**
     * Get a property path.
     *
     * @param source      source component that this property path will be used on.
     * @param currentPath the current / default path. This is what will be displayed in the tree.
     * @param relative    whether the path should be absolute or relative.
     * @return the new path as selected by the user
     */
    public String getPropertyPath(Component source, String currentPath, boolean relative) {
        // Seed the tree panel with the path
        PropertyNode node = null;
        // Seeding is best effort. If the path can't be resolved, the tree opens with no selection
        // and the dialog still shows.
        if (currentPath != null) {
            try {
                // This local root is the source's own ancestor, not the dialog's field, so the
                // seed path resolves against the source component's hierarchy.
                BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, source);
                node = JythonBuilder.getPropertyNode((JComponent) source, root, currentPath);
                treePanel.setSelectedNode(node);
            } catch (Exception ex) {
                ;
            }
        }

        JOptionPane pane = new JOptionPane(treePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
        JDialog dialog = pane.createDialog(parent, BundleUtil.get().getStringLenient("fpmi.PropertyDialog.Title"));
        dialog.setResizable(true);
        dialog.setVisible(true);
        // setVisible blocks until the modal dialog closes. The pane keeps its value after dispose,
        // so it is read afterwards.
        dialog.dispose();

        // A null value means the dialog was closed without a button; anything but OK_OPTION
        // counts as cancel.
        if (pane.getValue() != null
                && ((Integer) pane.getValue()).intValue() == JOptionPane.OK_OPTION) {
            PropertyNode pn = treePanel.getSelectedNode();
            if (pn != null) {
                String path;
                if (!relative) { // absolute path!
                    // pn.getParent() is the component that owns the property, and the property
                    // name is appended after it.
                    path = root.getPathForComponent(pn.getParent());
                } else {
                    path = getRelativePath(source, pn.getParent());
                }
                path += "." + pn.getProperty().getName();
                return OPEN_DELIM + path + CLOSE_DELIM;
            } else {
                ErrorUtil.showError(BundleUtil.get().getStringLenient("fpmi.PropertyDialog.Messages.MustChooseProperty"), BundleUtil.get().getString("words.error"));
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a relative path to the destination component from the source component
     *
     * @param source source component
     * @param dest   destination component
     * @return the relative path
     */
    private String getRelativePath(Component source, Component dest) {
        // A property on the source itself is just "$", and the caller adds ".name".
        if (source == dest)
            return SOURCE;

        Container ancestor = findCommonAncestor(source, dest);

        // Each container between the ancestor and the source adds one PARENT step, including the
        // ancestor itself. A source directly inside the ancestor gives one step.
        List<Container> sourceParents = getParentStack(ancestor, source);
        List<Container> destParents = getParentStack(ancestor, dest);

        StringBuilder sb = new StringBuilder();
        sb.append(SOURCE);

        for (int i = 0; i < sourceParents.size(); i++)
            sb.append(PARENT);
        // When dest is the ancestor, the path ends at the PARENT steps, with no dot and no name.
        if (dest != ancestor)
            sb.append(".");

        // Starting at 1 skips the ancestor. This relies on the ancestor being the first element
        // returned by getParentStack.
        for (int i = 1; i < destParents.size(); i++) {  // I start at 1 as the ancestor is sitting in the first place in the list and we skip it.
            sb.append(destParents.get(i).getName());
            sb.append(".");
        }
        if (dest != ancestor)
            sb.append(dest.getName());
        return sb.toString();
    }

    /**
     * Get the stack of parents between an ancestor and a child.
     * The ancestor is the first element and the child's direct parent is the last element in the list
     *
     * @param ancestor
     * @param child
     * @return the stack of containers between the two
     */
    private List<Container> getParentStack(Container ancestor, Component child) {
        // addFirst builds the list ancestor-first. If the ancestor is never reached, the whole
        // parent chain up to the root is returned.
        LinkedList<Container> stack = new LinkedList<Container>();
        if (ancestor == child)
            return stack;
        Container parent = child.getParent();
        while (parent != null) {
            stack.addFirst(parent);
            if (parent == ancestor)
                break;
            parent = parent.getParent();
        }
        return stack;
    }

    /**
     * Find the common ancestor of two components
     *
     * @param source source component
     * @param dest   destination component
     * @return the common ancestor for these two components
     */
    private Container findCommonAncestor(Component source, Component dest) {
        Container parent = null;
        // A Container source is its own first candidate, so a dest nested inside the source
        // resolves to the source.
        if (source instanceof Container)
            parent = (Container) source;
        else
            parent = source.getParent();

        while (parent != null) {
            if (SwingUtilities.isDescendingFrom(dest, parent))
                return parent;
            parent = parent.getParent();
        }
        // This is thrown when the two components are in separate trees. getPropertyPath does not
        // catch it.
        throw new NullPointerException("Component '" + dest + "' does not share an ancestor with component '" + source + "'");
    }

    public void setAutomationNames(String prop) {
        treePanel.setAutomationNames(prop);
    }
}

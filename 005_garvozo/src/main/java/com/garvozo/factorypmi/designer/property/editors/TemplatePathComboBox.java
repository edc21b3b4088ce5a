/*
 * Shows the project's templates as a tree inside an editable combo box and turns the chosen entry
 * back into a slash-separated path string. init browses the project's template resources from the
 * template root and builds the whole tree up front, with folder nodes loading their children
 * recursively in their constructors. The popup's tree panel hides the root and takes a selection
 * only when it ends on a template leaf, copying that path into the editor. getSelectedPath then
 * reads either that path or whatever text was typed.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.combobox.TreeChooserPanel;
import com.jidesoft.combobox.TreeComboBox;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

public class TemplatePathComboBox extends TreeComboBox {

    /*
        Populates the comboBox with a treeView of the project's templates.
        The selection is locked to a leaf, and only a leaf. Folders can't be selected.
    */

    public TemplatePathComboBox() {
        // Makes the text editable by the user.
        setEditable(true);
    }

    /**
     * Makes the treeModel based on the project templates.
     */
    public void init(DesignerContext context) {
        // The root node has no resource, so it browses from the template type's root path and
        // displays as "root".
        TemplateFolderTN root = new TemplateFolderTN(context.getProject().asResourceCollection());
        setTreeModel(new DefaultTreeModel(root));
    }

    /**
     * The selected object in the combo is either typed text or a TreePath. Text is returned as is;
     * a TreePath is joined with '/' without its root. Anything else gives null.
     */
    public String getSelectedPath() {
        Object selected = getSelectedItem();
        if (selected instanceof String) {
            return (String) selected;
        } else if (selected instanceof TreePath) {
            TreePath path = (TreePath) selected;
            // Index 1 skips the hidden root, and each element's toString supplies its name, so
            // root → Folder → Pump gives "Folder/Pump".
            return StringUtils.join(path.getPath(), '/', 1, path.getPathCount());
        } else {
            return null;
        }
    }

    /**
     * Builds the tree panel, which only accepts template leaves as selections.
     */
    protected TreeChooserPanel createTreeChooserPanel(TreeModel treeModel) {
        TreeChooserPanel treeChooserPanel = new TreeChooserPanel(treeModel) {
            protected void setupTree(JTree tree) {
                super.setupTree(tree);
                tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                    public void valueChanged(TreeSelectionEvent e) {

                        // Only valid targets, not reached by mouse rollover, are taken as the selection.
                        if (e.getPath() != null &&
                                !Boolean.TRUE.equals(tree.getClientProperty("PopupPanel.selectedByMouseRollover")) &&
                                isValidSelection(e.getPath())) {
                            setSelectedObject(e.getPath(), false);
                            // The editor also gets the path and selects all its text, so typing
                            // right after replaces it.
                            TemplatePathComboBox.this.getEditor().setItem(e.getPath());
                            TemplatePathComboBox.this.getEditor().selectAll();
                        }
                    }
                });
                // Hiding the root puts the top-level folders and templates at the first visible
                // level.
                tree.setRootVisible(false);
                tree.setShowsRootHandles(false);
                // The cast expects the tree's default renderer. The leaf icon also lands on
                // folders with no children, since the model treats any childless node as a leaf.
                DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
                renderer.setLeafIcon(IconUtil.getIcon("rubberstamp"));
            }

            protected boolean isValidSelection(TreePath path) {
                // Folder nodes fail this test, so clicking a folder never becomes the selection.
                return path != null && path.getLastPathComponent() instanceof TemplateTN;
            }
        };
        return treeChooserPanel;
    }


    /**
     * Tree node for one template; its toString is the text shown in the tree and joined into
     * getSelectedPath.
     */
    private static class TemplateTN extends DefaultMutableTreeNode {
        String prefix;
        Resource resource;

        public TemplateTN(Resource r, String prefix) {
            this.prefix = prefix;
            this.resource = r;
        }

        public String toString() {
            return this.prefix + this.resource.getResourceName();
        }
    }

    /**
     * Folder node that builds its whole subtree when constructed, so the full template tree exists
     * as soon as init returns.
     */
    private static class TemplateFolderTN extends DefaultMutableTreeNode {
        String prefix = "";
        Resource resource;

        public TemplateFolderTN(ResourceCollection project) {
            loadChildren(project, null, "");
        }

        public TemplateFolderTN(ResourceCollection project, Resource r, String prefix) {
            this.prefix = prefix;
            this.resource = r;
            this.loadChildren(project, resource.getResourceId(), "");
        }

        private void loadChildren(ResourceCollection project, ResourceId parentFolder, String prefix) {
            ResourcePath parentPath = (parentFolder == null) ? TemplateManager.RESOURCE_TYPE.rootPath() : parentFolder.getResourcePath();

            // An absent browse result is treated like an empty folder, leaving the node without
            // children.
            Collection<Resource> children = project.browse(parentPath).orElse(Collections.<Resource>emptyList());
            for (Resource r : children) {
                if (r.isFolder()) {
                    // Every call here passes an empty prefix, so node names are plain resource
                    // names.
                    this.add(new TemplateFolderTN(project, r, prefix));
                } else {
                    this.add(new TemplateTN(r, prefix));
                }
            }
        }

        public String toString() {
            return resource == null ? "root" : this.prefix + this.resource.getResourceName();
        }
    }
}

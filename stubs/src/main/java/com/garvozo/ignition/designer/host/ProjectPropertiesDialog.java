// Stand-in for the host platform: the designer's project properties dialog. It lists the property
// pages the modules registered (addPropertyEditor) in a tree: category pages, and under them the
// pages whose dotted category starts with theirs. Each page is shown its project resource's object
// (read with the designer's deserializer); OK and Apply commit the edited
// pages' objects back into their resources, which the project then saves.
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.DesignerContextImpl;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.ignition.designer.propertyeditor.CategoryPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProjectPropertiesDialog extends JDialog {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectPropertiesDialog.class);

    private final DesignerContextImpl context;
    private final List<AbstractPropertyEditorPanel> pages = new ArrayList<>();
    private final JPanel cards = new JPanel(new CardLayout());
    private final JTree tree;

    /** A dialog over the designer's frame with the registered pages, each showing its resource. */
    public ProjectPropertiesDialog(DesignerContextImpl context) {
        super(context.getFrame(), "Project Properties", ModalityType.APPLICATION_MODAL);
        this.context = context;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Project");
        Map<String, DefaultMutableTreeNode> categories = new HashMap<>();
        List<Component> all = new ArrayList<>();
        for (Class<?> type : context.getPropertyEditors()) {
            Component page = create(type);
            if (page instanceof CategoryPanel c) {
                categories.put(c.getCategory(), new DefaultMutableTreeNode(new Page(c, c.getTitleKey())));
            }
            if (page != null) {
                all.add(page);
            }
        }
        for (Component page : all) {
            String category;
            DefaultMutableTreeNode node;
            if (page instanceof CategoryPanel c) {
                category = c.getCategory();
                node = categories.get(category);
            } else {
                AbstractPropertyEditorPanel p = (AbstractPropertyEditorPanel) page;
                category = p.getCategory() + ".";
                node = new DefaultMutableTreeNode(new Page(p, p.getTitleKey()));
                pages.add(p);
                p.initProps(read(p.getResourceType()));
                p.setDirty(false);
            }
            parentOf(category, categories, root).add(node);
            cards.add(new JScrollPane(page), String.valueOf(System.identityHashCode(page)));
        }
        tree = new JTree(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setName("project-properties-tree");
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        tree.addTreeSelectionListener(e -> {
            if (e.getNewLeadSelectionPath() != null) {
                Page p = (Page) ((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject();
                ((CardLayout) cards.getLayout()).show(cards, String.valueOf(System.identityHashCode(p.panel)));
            }
        });
        if (tree.getRowCount() > 0) {
            tree.setSelectionRow(0);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("words.ok", () -> {
            if (apply()) {
                dispose();
            }
        }));
        buttons.add(button("words.cancel", this::dispose));
        buttons.add(button("words.apply", this::apply));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), cards);
        split.setDividerLocation(200);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(new Dimension(900, 650));
        setLocationRelativeTo(context.getFrame());
    }

    /** The page of the class: its constructor taking the designer context, else its plain one. */
    private Component create(Class<?> type) {
        try {
            try {
                return (Component) type.getConstructor(DesignerContext.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                return (Component) type.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.error("Unable to create the project property page {}", type.getName(), e);
            return null;
        }
    }

    /** The category node whose key is the longest one the category starts with (dot-separated). */
    private static DefaultMutableTreeNode parentOf(String category, Map<String, DefaultMutableTreeNode> categories,
                                                   DefaultMutableTreeNode root) {
        String best = null;
        for (String key : categories.keySet()) {
            if (category.startsWith(key + ".") && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? root : categories.get(best);
    }

    public List<AbstractPropertyEditorPanel> getPages() {
        return pages;
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Commits the edited pages into their resources; false (nothing stored) when a page's values
     * are not valid. Pages showing values of a committed resource are told of the change.
     */
    public boolean apply() {
        for (AbstractPropertyEditorPanel p : pages) {
            if (p.isDirty() && !p.dryCommit()) {
                tree.setSelectionPath(pathOf(p));
                return false;
            }
        }
        List<ResourceType> changed = new ArrayList<>();
        for (AbstractPropertyEditorPanel p : pages) {
            if (!p.isDirty()) {
                continue;
            }
            try {
                write(p.getResourceType(), p.getResourceScope(), p.commit());
            } catch (Exception e) {
                LOG.error("Unable to store the project properties of {}", p.getResourceType(), e);
                JOptionPane.showMessageDialog(this, String.valueOf(e), "Project Properties", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            p.setDirty(false);
            changed.add(p.getResourceType());
        }
        for (AbstractPropertyEditorPanel p : pages) {
            ResourceFilter upstream = p.getUpstreamResourceFilter();
            if (upstream != null && upstream.getResourceTypes().stream().anyMatch(changed::contains)) {
                p.notifyUpstreamResourceChanged();
            }
        }
        return true;
    }

    private TreePath pathOf(AbstractPropertyEditorPanel page) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (var e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() instanceof Page p && p.panel == page) {
                return new TreePath(n.getPath());
            }
        }
        return null;
    }

    /** The object of the project's resource of the type, or null when there is none (or it can't be read). */
    private Object read(ResourceType type) {
        ProjectResource r = context.getProject().getSingletonResource(type).orElse(null);
        byte[] data = r == null ? null : r.getData();
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return XMLDeserializer.deserialize(context.createDeserializer(), data, LOG);
        } catch (Exception e) {
            LOG.error("Unable to read the project properties of {}", type, e);
            return null;
        }
    }

    /** Stores the object in the resource of the type (created with the scope when there is none). */
    private void write(ResourceType type, int scope, Object value) throws Exception {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(value);
        byte[] data = serializer.serializeBinary(true);
        boolean exists = context.getProject().getSingletonResource(type).isPresent();
        context.getProject().createOrModify(type.rootPath(), b -> {
            if (!exists) {
                b.setApplicationScope(scope);
            }
            b.putData(data);
        });
    }

    private static JButton button(String key, Runnable action) {
        JButton b = new JButton(BundleUtil.i18n(key));
        b.addActionListener(e -> action.run());
        return b;
    }

    /** A node of the tree: a page and its title. */
    private record Page(Component panel, String titleKey) {
        @Override
        public String toString() {
            return BundleUtil.i18n(titleKey);
        }
    }
}

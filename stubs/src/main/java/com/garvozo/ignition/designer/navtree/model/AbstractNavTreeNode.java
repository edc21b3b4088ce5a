// Stand-in for the host platform: a node of the designer's project browser tree. A node loads its
// children on first use (loadChildren), shows a name, text, icon and tooltip, and is told when it
// or some of its children are selected. The tree model and selection model belong to the root; a
// node's edit actions (cut, copy, paste, delete) work through the nearest ancestor that is an edit
// action handler, and rename through the node's onEdit.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class AbstractNavTreeNode implements TreeNode {
    /** The clipboard used where there is no system clipboard (headless). */
    private static final Clipboard LOCAL_CLIPBOARD = new Clipboard("project-browser");

    /** Why nodes are deleted; the key names the action in messages. */
    public enum DeleteReason {
        Delete("words.delete"),
        Cut("words.cut");

        private final String actionWordKey;

        DeleteReason(String actionWordKey) {
            this.actionWordKey = actionWordKey;
        }

        public String getActionWordKey() {
            return actionWordKey;
        }
    }

    protected DesignerContext context;
    protected final LoggerEx log;

    protected AbstractNavTreeNode parent;
    /** The children, null until loaded. */
    protected List<AbstractNavTreeNode> children;

    protected Icon icon;
    protected Icon expandedIcon;
    private String name;
    private String text;
    private String tooltip;
    private boolean bold;
    private boolean italic;
    private BufferedImage thumbnail;

    // the tree of the root node
    private DefaultTreeModel model;
    private TreeSelectionModel selectionModel;

    protected final Action renameAction = new AbstractAction(BundleUtil.i18n("words.rename")) {
        public void actionPerformed(ActionEvent e) {
            String newName = JOptionPane.showInputDialog(null, BundleUtil.i18n("words.rename"), getText());
            if (newName != null && !newName.isEmpty()) {
                onEdit(newName);
            }
        }
    };
    protected final Action cutAction = new EditAction("words.cut") {
        void perform(AbstractNavTreeNode handler, List<AbstractNavTreeNode> nodes) {
            Transferable t = handler.doCut(nodes);
            if (t != null) {
                getClipboard().setContents(t, null);
            }
        }
    };
    protected final Action copyAction = new EditAction("words.copy") {
        void perform(AbstractNavTreeNode handler, List<AbstractNavTreeNode> nodes) {
            Transferable t = handler.doCopy(nodes);
            if (t != null) {
                getClipboard().setContents(t, null);
            }
        }
    };
    protected final Action pasteAction = new EditAction("words.paste") {
        void perform(AbstractNavTreeNode handler, List<AbstractNavTreeNode> nodes) {
            handler.doPaste(nodes, getClipboard().getContents(null), false);
        }
    };
    protected final Action deleteAction = new EditAction("words.delete") {
        void perform(AbstractNavTreeNode handler, List<AbstractNavTreeNode> nodes) {
            if (handler.confirmDelete(nodes)) {
                handler.doDelete(nodes, DeleteReason.Delete);
            }
        }
    };
    protected final Action copyPathAction = new AbstractAction(BundleUtil.i18n("words.copypath")) {
        public void actionPerformed(ActionEvent e) {
            StringSelection s = new StringSelection(getPathString());
            getClipboard().setContents(s, s);
        }
    };

    /** The nodes the edit actions work on, set by setupEditActions. */
    private List<AbstractNavTreeNode> editSelection = Collections.emptyList();

    protected AbstractNavTreeNode() {
        log = newLogger();
    }

    protected AbstractNavTreeNode(DesignerContext context) {
        this();
        this.context = context;
    }

    protected LoggerEx newLogger() {
        return LoggerEx.newBuilder().build(getClass());
    }

    protected void debug(String message) {
        log.debug(message);
    }

    // ---- looks ----

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text == null ? name : text;
    }

    public void setText(String text) {
        this.text = text;
        refresh();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        refresh();
    }

    public Icon getExpandedIcon() {
        return expandedIcon != null ? expandedIcon : icon;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public BufferedImage getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(BufferedImage thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean useThumbnailTooltip() {
        return false;
    }

    /** Added badges are drawn over the node's icon. */
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
    }

    /** Siblings are ordered by sort order, then by text. */
    public int getSortOrder() {
        return 0;
    }

    public boolean isEditable() {
        return false;
    }

    /** The node's text was edited (renamed) to the value. */
    public void onEdit(String newTextValue) {
    }

    /** Whether the user may not change the node (e.g. a protected resource). */
    public boolean isRestricted() {
        return false;
    }

    /** The name of the resource workspace the node's resources open in, or null. */
    public String getWorkspaceName() {
        return null;
    }

    /** The node's path in the tree, as names joined by slashes. */
    public String getPathString() {
        List<String> names = new ArrayList<>();
        for (AbstractNavTreeNode n = this; n != null && n.parent != null; n = n.parent) {
            names.add(0, n.getName());
        }
        return String.join("/", names);
    }

    // ---- the tree ----

    /** Called when the node is put under a parent. */
    public void install(AbstractNavTreeNode parent) {
        this.parent = parent;
    }

    /** Called when the node leaves the tree; its children leave with it. */
    protected void uninstall() {
        if (children != null) {
            for (AbstractNavTreeNode c : children) {
                c.uninstall();
            }
        }
    }

    /** The node's children, built when they are first needed. */
    protected List<AbstractNavTreeNode> loadChildren() {
        return new ArrayList<>();
    }

    /** Loads the children if they aren't loaded yet. */
    protected void checkChildren() {
        if (children == null) {
            List<AbstractNavTreeNode> loaded = loadChildren();
            List<AbstractNavTreeNode> list = new ArrayList<>();
            if (loaded != null) {
                for (AbstractNavTreeNode n : loaded) {
                    if (n != null) {
                        list.add(n);
                    }
                }
            }
            list.sort(Comparator.comparingInt(AbstractNavTreeNode::getSortOrder)
                .thenComparing(n -> String.valueOf(n.getText()), String.CASE_INSENSITIVE_ORDER));
            children = list;
            for (AbstractNavTreeNode n : children) {
                n.install(this);
            }
        }
    }

    /** Throws the children away and loads them again. */
    public void recreate() {
        recreate(true);
    }

    /** Throws the children away; with load set they are loaded again at once. */
    public void recreate(boolean load) {
        if (children != null) {
            for (AbstractNavTreeNode n : children) {
                n.uninstall();
            }
            children = null;
        }
        if (load) {
            checkChildren();
        }
        DefaultTreeModel m = getModel();
        if (m != null) {
            m.nodeStructureChanged(this);
        }
    }

    /** Loads the children again (as recreate does). */
    public void reload() {
        recreate(true);
    }

    /** Loads the children again even when they are loaded (as recreate does). */
    public void forceChildrenReload() {
        recreate(true);
    }

    /** The node is drawn again. */
    public void refresh() {
        DefaultTreeModel m = getModel();
        if (m != null) {
            m.nodeChanged(this);
        }
    }

    public AbstractNavTreeNode findChild(String childName) {
        checkChildren();
        for (AbstractNavTreeNode n : children) {
            if (Objects.equals(n.getName(), childName)) {
                return n;
            }
        }
        return null;
    }

    public AbstractNavTreeNode getChildAt(int childIndex) {
        checkChildren();
        return children.get(childIndex);
    }

    public int getChildCount() {
        if (!getAllowsChildren()) {
            return 0;
        }
        checkChildren();
        return children.size();
    }

    public AbstractNavTreeNode getParent() {
        return parent;
    }

    public int getIndex(TreeNode node) {
        checkChildren();
        return children.indexOf(node);
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    public Enumeration<? extends TreeNode> children() {
        checkChildren();
        return Collections.enumeration(new ArrayList<>(children));
    }

    public TreePath getTreePath() {
        List<Object> path = new ArrayList<>();
        for (AbstractNavTreeNode n = this; n != null; n = n.parent) {
            path.add(0, n);
        }
        return new TreePath(path.toArray());
    }

    private AbstractNavTreeNode root() {
        AbstractNavTreeNode n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /** The tree model of the tree the node is in. */
    public DefaultTreeModel getModel() {
        AbstractNavTreeNode root = root();
        if (root.model == null) {
            root.model = new DefaultTreeModel(root);
        }
        return root.model;
    }

    /**
     * The selection of the tree the node is in. A selection of one node tells that node; then
     * each node that holds all the selected nodes below it is told, innermost first.
     */
    public TreeSelectionModel getSelectionModel() {
        AbstractNavTreeNode root = root();
        if (root.selectionModel == null) {
            DefaultTreeSelectionModel sm = new DefaultTreeSelectionModel();
            sm.addTreeSelectionListener(AbstractNavTreeNode::selectionChanged);
            root.selectionModel = sm;
        }
        return root.selectionModel;
    }

    private static void selectionChanged(TreeSelectionEvent e) {
        TreeSelectionModel sm = (TreeSelectionModel) e.getSource();
        TreePath[] paths = sm.getSelectionPaths();
        if (paths == null || paths.length == 0) {
            return;
        }
        if (paths.length == 1) {
            ((AbstractNavTreeNode) paths[0].getLastPathComponent()).onSelected();
        }
        TreePath common = paths[0].getParentPath();
        for (TreePath p : paths) {
            while (common != null && !common.isDescendant(p.getParentPath())) {
                common = common.getParentPath();
            }
        }
        List<TreePath> list = List.of(paths);
        for (; common != null; common = common.getParentPath()) {
            ((AbstractNavTreeNode) common.getLastPathComponent()).onChildrenSelected(list);
        }
    }

    /** The nodes at the ends of the paths (a selection of the tree), in their order; none for null. */
    public static List<AbstractNavTreeNode> nodesOf(TreePath[] paths) {
        List<AbstractNavTreeNode> nodes = new ArrayList<>();
        if (paths != null) {
            for (TreePath p : paths) {
                nodes.add((AbstractNavTreeNode) p.getLastPathComponent());
            }
        }
        return nodes;
    }

    public void select() {
        select(false);
    }

    /** Selects the node; with multi set it is added to the selection. */
    public void select(boolean multi) {
        if (multi) {
            getSelectionModel().addSelectionPath(getTreePath());
        } else {
            getSelectionModel().setSelectionPath(getTreePath());
        }
    }

    public boolean isSelected() {
        return getSelectionModel().isPathSelected(getTreePath());
    }

    /** Shows the node's children (their loading). */
    public void expand() {
        checkChildren();
    }

    /** Whether the node is a module's node at the top of the project browser. */
    protected boolean isTopLevelNode() {
        return false;
    }

    /** Loads the node's ancestors' children and its own, then selects it alone. */
    public void expandAndSelect() {
        for (AbstractNavTreeNode p = getParent(); p != null; p = p.getParent()) {
            p.expand();
        }
        expand();
        select();
    }

    /** Told when the node alone is selected. */
    public void onSelected() {
    }

    /** Told when several of the node's children are selected. */
    public void onChildrenSelected(List<TreePath> paths) {
    }

    public void onDoubleClick() {
    }

    // ---- popup menu ----

    public void showPopupMenu(Component source, int x, int y, int modifiers, TreePath[] paths, List<AbstractNavTreeNode> selection) {
        JPopupMenu menu = new JPopupMenu();
        initPopupMenu(menu, paths, selection, modifiers);
        if (menu.getComponentCount() > 0 && source != null && source.isShowing()) {
            menu.show(source, x, y);
        }
    }

    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        setupEditActions(paths, selection);
        addEditActions(menu);
    }

    /** Points the edit actions at the selection and enables those its edit handler allows. */
    protected void setupEditActions(TreePath[] paths, List<AbstractNavTreeNode> selection) {
        editSelection = selection == null ? Collections.emptyList() : new ArrayList<>(selection);
        AbstractNavTreeNode handler = findEditHandler();
        boolean any = !editSelection.isEmpty() && handler != null;
        cutAction.setEnabled(any && handler.canCopy(editSelection) && handler.canDelete(editSelection));
        copyAction.setEnabled(any && handler.canCopy(editSelection));
        pasteAction.setEnabled(any && handler.canPaste(editSelection, getClipboard().getContents(null)));
        deleteAction.setEnabled(any && handler.canDelete(editSelection));
        renameAction.setEnabled(isEditable() && editSelection.size() == 1);
    }

    protected void addEditActions(JPopupMenu menu) {
        if (isEditable()) {
            menu.add(renameAction);
        }
        menu.add(cutAction);
        menu.add(copyAction);
        menu.add(pasteAction);
        menu.add(deleteAction);
    }

    /**
     * Does the edit ("cut", "copy", "paste" or "delete") on the selection as the node's popup menu
     * does (the designer's Edit menu, while the project browser has the focus); false when its
     * edit handler does not allow it.
     */
    public boolean doEditAction(String edit, List<AbstractNavTreeNode> selection) {
        setupEditActions(null, selection);
        Action action = switch (edit) {
            case "cut" -> cutAction;
            case "copy" -> copyAction;
            case "paste" -> pasteAction;
            default -> deleteAction;
        };
        if (!action.isEnabled()) {
            return false;
        }
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, edit));
        return true;
    }

    /** What a drag of the selection (this node among it) carries: its edit handler's copy; null when it may not be copied. */
    public Transferable dragTransferable(List<AbstractNavTreeNode> selection) {
        AbstractNavTreeNode handler = findEditHandler();
        return handler != null && handler.canCopy(selection) ? handler.doCopy(selection) : null;
    }

    /**
     * Pastes the data on this node through its edit handler. Moved nodes (a drag of them dropped
     * here) are then deleted where they were; dropped on their own folder, or on themselves or a
     * node inside them, they stay.
     */
    public boolean paste(Transferable data, List<AbstractNavTreeNode> moved) {
        AbstractNavTreeNode handler = findEditHandler();
        List<AbstractNavTreeNode> target = Collections.singletonList(this);
        boolean drop = !moved.isEmpty();
        boolean accepted = drop
            ? moved.get(0).parent != (this instanceof FolderNode ? this : parent)
                && moved.stream().noneMatch(m -> m.getTreePath().isDescendant(getTreePath()))
                && handler != null && handler.canDrop(this, List.of(data.getTransferDataFlavors()))
            : handler != null && handler.canPaste(target, data);
        if (!accepted || !handler.doPaste(target, data, drop)) {
            return false;
        }
        if (drop) {
            moved.get(0).findEditHandler().doDelete(moved, DeleteReason.Cut);
        }
        return true;
    }

    /**
     * The node handling edit actions on this one (as one of its selected children): the nearest
     * such ancestor, else the node itself (a type's root folder, which pastes into itself).
     */
    private AbstractNavTreeNode findEditHandler() {
        for (AbstractNavTreeNode n = parent; n != null; n = n.parent) {
            if (n.isEditActionHandler()) {
                return n;
            }
        }
        return isEditActionHandler() ? this : null;
    }

    private abstract class EditAction extends AbstractAction {
        EditAction(String key) {
            super(BundleUtil.i18n(key));
        }

        abstract void perform(AbstractNavTreeNode handler, List<AbstractNavTreeNode> nodes);

        public void actionPerformed(ActionEvent e) {
            AbstractNavTreeNode handler = findEditHandler();
            if (handler != null) {
                perform(handler, editSelection.isEmpty() ? Collections.singletonList(AbstractNavTreeNode.this) : editSelection);
            }
        }
    }

    // ---- editing (on edit action handlers) ----

    public boolean isEditActionHandler() {
        return false;
    }

    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        return false;
    }

    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        return false;
    }

    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        Transferable t = doCopy(selectedChildren);
        if (t != null) {
            doDelete(selectedChildren, DeleteReason.Cut);
        }
        return t;
    }

    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
    }

    public boolean confirmDelete(List<? extends AbstractNavTreeNode> selectedChildren) {
        return true;
    }

    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data, boolean fromDrop) {
        return false;
    }

    /**
     * Whether the data is these very nodes (a node dragged or pasted onto itself), judged by the
     * text of the data: the paths of the copied nodes.
     */
    protected boolean pastingOnSelf(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data) {
        if (data == null || selectedChildren == null || !data.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }
        try {
            String copied = (String) data.getTransferData(DataFlavor.stringFlavor);
            for (AbstractNavTreeNode n : selectedChildren) {
                if (copied.equals(n.getPathString())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    protected Clipboard getClipboard() {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                return Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch (RuntimeException e) {
                // no system clipboard here: the local one serves
            }
        }
        return LOCAL_CLIPBOARD;
    }

    @Override
    public String toString() {
        return getText();
    }
}

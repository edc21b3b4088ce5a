/*
 * A Swing panel for editing a tree of MenuNode objects. On the left is a JTree with toolbar
 * actions (add sibling, add child, move up, move down, delete) and drag-and-drop moves; on the
 * right is a form with a Python code editor for the selected node. A selection change reaches
 * valueChanged, which calls MenuNodeEditor.setPath; setPath first copies the form's values into
 * the previously shown node and then loads the new one. A custom selection model runs the same
 * commit before any selection change and blocks the change when the commit fails. Structural edits
 * change MenuNode children directly and then fire nodeStructureChanged. init loads a root into the
 * tree model, and doSave commits and writes that same root back.
 */
package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.KeystrokeKey;
import com.garvozo.factorypmi.application.script.MenuNode;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.tree.AbstractTreeTransferHandler;
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.GlobalScriptEditor;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * A panel for editing the pop-up menu configuration.
 */
public class MenuEditor extends GlobalScriptEditor.ScriptConfigPanel implements TreeSelectionListener {

    /**
     * The node whose children form the edited menu. init replaces it, doSave stores it, and
     * setActionsEnabled checks whether it has children.
     */
    MenuNode root;

    /**
     * The right-hand form. Its commitChanges result decides whether moves, selection changes and
     * saves may go ahead.
     */
    MenuNodeEditor nodeEditor;
    AutoscrollingJTree tree;
    DefaultTreeModel treeModel;

    /**
     * Toolbar actions. setActionsEnabled turns them on or off together, and valueChanged then
     * disables moveUp or moveDown at the ends of a sibling list.
     */
    Action addSibling;
    Action addChild;
    Action delete;
    Action moveUp;
    Action moveDown;

    final DesignerContext context;


    /**
     * root is assigned first because setActionsEnabled, called at the end of initActions, reads
     * root.isLeaf(). initActions must run before initComponents because the toolbar is built from
     * those Action objects.
     */
    public MenuEditor(DesignerContext context) {
        this.context = context;
        root = new MenuNode("");
        initActions();
        initComponents();
    }

 // actions

    protected void doAddSibling() {

        // A path count above 1 means a real node is selected and not the hidden root.
        TreePath selPath = tree.getLeadSelectionPath();

        if(selPath != null && selPath.getPathCount() > 1) {

            MenuNode selected = (MenuNode)selPath.getLastPathComponent();
            MenuNode parent = (MenuNode)selPath.getParentPath().getLastPathComponent();

            // The new empty node goes directly after the selection: a selection at index 2 gets
            // its new sibling at index 3.
            int selectedIndex = parent.getIndex(selected);
            parent.insertChild(selectedIndex+1, new MenuNode());
            treeModel.nodeStructureChanged(parent);

        } else {

            // With nothing selected, the model root is used (this local shadows the field) and the
            // new node is placed first.
            MenuNode root = (MenuNode)tree.getModel().getRoot();

            if (root != null) {
                root.insertChild(0, new MenuNode());
                treeModel.nodeStructureChanged(root);
            }
        }
    }

    protected void doAddChild() {

        // Appends an empty child at index getChildCount(), the end of the list, then expands the
        // selection so the new child is visible. Nothing happens when no real node is selected.
        TreePath selPath = tree.getLeadSelectionPath();

        if(selPath != null && selPath.getPathCount() > 1) {

            MenuNode selected = (MenuNode)selPath.getLastPathComponent();
            selected.insertChild(selected.getChildCount(), new MenuNode());
            treeModel.nodeStructureChanged(selected);
            tree.expandPath(selPath);
        }
    }

    protected void doMoveUp() {

        TreePath selPath = tree.getLeadSelectionPath();

        if(selPath != null && selPath.getPathCount() > 1) {
            // Commits the form before moving so pending edits land in the node. If validation
            // fails, nothing moves.
            if(nodeEditor.commitChanges()) {

                MenuNode selected = (MenuNode)selPath.getLastPathComponent();
                MenuNode parent = (MenuNode)selPath.getParentPath().getLastPathComponent();

                int selectedIndex = parent.getIndex(selected);

                // A node at index 0 stays put; otherwise it is taken out and reinserted one place
                // earlier, e.g. index 3 becomes 2.
                if(selectedIndex > 0) {
                    parent.removeChild(selectedIndex);
                    parent.insertChild(selectedIndex-1, selected);
                    treeModel.nodeStructureChanged(parent);
                    // The node object is unchanged, so the same TreePath still leads to it and can
                    // be selected again after the structure change.
                    select(selPath);
                }
            }
        }
    }

    protected void doMoveDown() {
        TreePath selPath = tree.getLeadSelectionPath();

        if(selPath != null && selPath.getPathCount() > 1) {
            if(nodeEditor.commitChanges()) {

                MenuNode selected = (MenuNode)selPath.getLastPathComponent();
                MenuNode parent = (MenuNode)selPath.getParentPath().getLastPathComponent();

                int selectedIndex = parent.getIndex(selected);
                int parentTotal = parent.getChildCount();

                // Only nodes before the last one move: with 4 children, index 3 is left alone and
                // index 1 goes to 2.
                if(selectedIndex < parentTotal-1) {
                    parent.removeChild(selectedIndex);
                    parent.insertChild(selectedIndex+1, selected);
                    treeModel.nodeStructureChanged(parent);
                    select(selPath);
                }
            }
        }
    }

    /**
     * Deferred with invokeLater so the selection happens after the current event finishes. The
     * selection passes through MenuTreeSelectionModel, which commits the form first.
     */
    private void select(final TreePath path) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                tree.setSelectionPath(path);
            }
        });
    }

    protected void doDelete() {

        // The root cannot be deleted, because a path count above 1 is required.
        TreePath selPath = tree.getLeadSelectionPath();

        if(selPath != null && selPath.getPathCount() > 1) {

            MenuNode node = (MenuNode)selPath.getLastPathComponent();
            MenuNode parent = (MenuNode)selPath.getParentPath().getLastPathComponent();



            // ask the user for confirmation (reworded for menus vs. leaves)

            String m;
            // The confirmation message differs for a leaf item and for a menu that has children.
            if (treeModel.isLeaf(node))
                m = BundleUtil.get().getStringLenient("fpmi.MenuEditor.MenuNodeEditor.Dialog.ConfirmItemDelete.Message", node.getName());
            else
                m = BundleUtil.get().getStringLenient("fpmi.MenuEditor.MenuNodeEditor.Dialog.ConfirmMenuDelete.Message", node.getName());
            
            

            // Only an explicit Boolean TRUE counts as consent; a null or any other result leaves
            // the tree unchanged.
            boolean confirm = Boolean.TRUE.equals(ErrorUtil.showConfirm(this,
                    m,
                    BundleUtil.get().getStringLenient("fpmi.MenuEditor.MenuNodeEditor.Dialog.ConfirmDelete.Title")));
            

            if(confirm) {
                // Clears the form with cancel set, so the node being deleted is not validated or
                // written; an empty name therefore cannot block its deletion.
                nodeEditor.setPath(null, true);

                int selectedIndex = parent.getIndex(node);
                // Removing the node also drops its whole subtree from the parent.
                parent.removeChild(selectedIndex);
                treeModel.nodeStructureChanged(parent);
            }
        }

    }

    public void valueChanged(TreeSelectionEvent e) {

        // The new lead path is used because the tree allows only single selection.
        TreePath selPath = e.getNewLeadSelectionPath();

        if(selPath != null && selPath.getPathCount() > 1) {

            // Everything is enabled first and then narrowed. An only child gets both moveUp and
            // moveDown disabled, since its index 0 is also parentTotal-1.
            setActionsEnabled(true);

            TreePath parentPath = selPath.getParentPath();
            Object parent = parentPath.getLastPathComponent();

            int selectedIndex = treeModel.getIndexOfChild(parent, selPath.getLastPathComponent());
            int parentTotal = treeModel.getChildCount(parent);

            if(selectedIndex == 0)
                moveUp.setEnabled(false);

            if(selectedIndex == parentTotal -1)
                moveDown.setEnabled(false);

            // Commits the node that was shown before, then fills the form from the new one.
            nodeEditor.setPath(selPath.getPath());
        }
        else {
            // Selection cleared, or only the root is left: the previous node is committed, then
            // the form is emptied and disabled.
            nodeEditor.setPath(null);
            setActionsEnabled(false);
        }
    }

    private void setActionsEnabled(boolean b) {
        addSibling.setEnabled(b);
        addChild.setEnabled(b);
        delete.setEnabled(b);
        moveUp.setEnabled(b);
        moveDown.setEnabled(b);

        // With an empty menu there is nothing to select, so add-sibling stays available and
        // inserts into the root.
        if (root.isLeaf())
            addSibling.setEnabled(true);
    }

    protected void initActions() {

        // Each action just delegates to its do* method. Tooltips come from bundle keys and icons
        // from IconUtil.
        addSibling = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                doAddSibling();
            }
        };
        addSibling.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("fpmi.MenuEditor.Actions.AddSibling"));
        addSibling.putValue(Action.SMALL_ICON, IconUtil.getIcon("add_sibling"));

        addChild = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doAddChild();
            }
        };
        addChild.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("fpmi.MenuEditor.Actions.AddChild"));
        addChild.putValue(Action.SMALL_ICON, IconUtil.getIcon("add_child"));

        moveUp = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doMoveUp();
            }
        };
        moveUp.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("fpmi.MenuEditor.Actions.MoveUp"));
        moveUp.putValue(Action.SMALL_ICON, IconUtil.getIcon("arrow_up_green"));

        moveDown = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doMoveDown();
            }
        };
        moveDown.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("fpmi.MenuEditor.Actions.MoveDown"));
        moveDown.putValue(Action.SMALL_ICON, IconUtil.getIcon("arrow_down_green"));

        delete = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doDelete();
            }
        };
        delete.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("Actions.Delete.Name"));
        delete.putValue(Action.SMALL_ICON, IconUtil.getIcon("delete2"));

        // All actions start disabled until a node is selected, except add-sibling when root has no
        // children.
        setActionsEnabled(false);
    }


    protected void initComponents() {

        // A placeholder root is shown until init swaps in the real one with setRoot.
        treeModel = new DefaultTreeModel(new MenuNode());

        tree = new AutoscrollingJTree();
        tree.setModel(treeModel);
        tree.setCellRenderer(new MenuCellRenderer());
        // The hidden root makes top-level menu entries appear as the top rows. Root handles let
        // those entries expand.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // The vetoing selection model is installed before the listener, so every selection change
        // passes the commit check. Single selection matches the actions, which all work on the
        // lead path.
        tree.setSelectionModel(new MenuTreeSelectionModel());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);

        // Drag/drop using Transferable
        tree.setDragEnabled(true);
        // Constructed only for what its constructor does with the tree; the reference is not kept.
        new MenuTreeTransferHandler(tree);

        DefaultToolBar tBar = new DefaultToolBar(SwingConstants.VERTICAL);
        tBar.setFloatable(false);
        tBar.setRollover(true);
        tBar.add(addSibling);
        tBar.add(addChild);
        tBar.add(moveUp);
        tBar.add(moveDown);
        tBar.add(delete);

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setBorder(new CategorySectionBorder("fpmi.MenuEditor.MenuStructure.Title"));
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        treePanel.add(tBar, BorderLayout.EAST);
        treePanel.setMinimumSize(new Dimension(150,100));

        nodeEditor = new MenuNodeEditor();

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, nodeEditor);
        split.setOneTouchExpandable(true);
        // The divider starts at 175 pixels; the tree panel's minimum width is 150.
        split.setDividerLocation(175);

        setLayout(new GridLayout(1,1));
        add(split);
    }


    /**
     * Tree transferable handler to support drag-n-drop
     */
    private static class MenuTreeTransferHandler extends AbstractTreeTransferHandler {

        /**
         * Data flavor for MenuNode objects moved within the JVM. canPerformAction accepts a drop
         * only when this flavor is offered.
         */
        private static final DataFlavor MENU_NODE_FLAVOR = LocalObjectTransferable.flavorForClass(MenuNode.class);

        protected MenuTreeTransferHandler(AutoscrollingJTree tree) {
            super(tree, DnDConstants.ACTION_MOVE, true);
        }

        /**
         * A drag is allowed only for exactly one non-root path, and only as a move.
         */
        protected int getSourceActions(TreePath[] paths) {
            if (paths == null || paths.length != 1 || paths[0].getPathCount() <= 1)
                return DnDConstants.ACTION_NONE;
            
            return DnDConstants.ACTION_MOVE;
        }

        protected boolean canStartDrag(TreePath[] treePaths) {
            return (treePaths != null) && (treePaths.length == 1 && treePaths[0].getPathCount() > 1);
        }

        protected Transferable createTransferableForDrag(TreePath[] paths) {
            MenuNode node = (MenuNode) paths[0].getLastPathComponent();
            return new LocalObjectTransferable(node);
        }

        protected Transferable createTransferableForCutCopy(TreePath[] paths) {
            // No transferable is produced for clipboard cut or copy.
            return null;
        }

        protected boolean canPerformAction(AutoscrollingJTree target, List<DataFlavor> dataFlavors, int action, Point location, TreePath dropTargetPath) {
            return !dataFlavors.isEmpty() && dataFlavors.contains(MENU_NODE_FLAVOR);
        }

        protected boolean executeDrop(final AutoscrollingJTree tree, Transferable transferable, TreePath parentTreePath, int action) {
            // A drop with no target path is rejected.
            if(parentTreePath == null)
                return false;

            try {
                // If reading the flavor fails, control jumps to the catch blocks before any node
                // is removed, so the tree is left as it was.
                final MenuNode dropped = (MenuNode) transferable.getTransferData(MENU_NODE_FLAVOR);
                MenuNode droppedOn = (MenuNode) parentTreePath.getLastPathComponent();

                // Dropping a node on itself or on one of its descendants would remove it and then
                // insert it into its own subtree.
                for (MenuNode n = droppedOn; n != null; n = (MenuNode) n.getParent())
                    if (n == dropped)
                        return false;

                // remove from old parent
                MenuNode parent = (MenuNode) dropped.getParent();
                // The node is removed before the insert index is computed, so that index already
                // reflects the removal.
                int childIndex = parent.getIndex(dropped);
                parent.removeChild(childIndex);

                // insert as first child of a menu, or as sibling before a leaf
                MenuNode newParent = droppedOn;
                int insertIndex = 0;

                // Dropping onto a leaf puts the node just before that leaf in the leaf's parent;
                // dropping onto a menu makes it the menu's first child. Example: dragging index 1
                // onto a leaf at index 3 of the same parent leaves that leaf at 2, so the node is
                // inserted at 2, right before it.
                if(droppedOn.isLeaf()) {
                    newParent = (MenuNode) droppedOn.getParent();
                    insertIndex = newParent.getIndex(droppedOn);

                }
                newParent.insertChild(insertIndex, dropped);

                final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                // One structure event is enough when the node stays under the same parent;
                // otherwise both the old and the new parent are refreshed.
                if (newParent == parent) {
                    model.nodeStructureChanged(parent);
                }
                else {
                    model.nodeStructureChanged(parent);
                    model.nodeStructureChanged(newParent);
                }

                // Deferred until the drop finishes. The new path is rebuilt from the model,
                // because the node's position has changed.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        tree.setSelectionPath(new TreePath(model.getPathToRoot(dropped)));
                    }
                });
                return true;
            }
            catch (UnsupportedFlavorException e) {
                // Transfer failures are printed and the drop reports false.
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }


    /**
     * Initialize this panel from the menu root of the script configuration
     */
    public boolean init(ScriptConfig scriptConfig) {
        // Any ScriptConfig that is not a ClientScriptConfig fails this cast. The form is cleared
        // with cancel set, so the previously shown node is not written during the switch. Always
        // returns true.
        ClientScriptConfig sc = (ClientScriptConfig)scriptConfig;
        root = sc.getMenuRoot();
        nodeEditor.setPath(null, true);
        treeModel.setRoot(root);
        return true;
    }

    /**
     * Initialize this panel from the menu root of the menu bar resource
     */
    public boolean init(ClientScriptConfig.MenubarScript menubar) {
        // Same as the other init, but the root is taken from a menu-bar resource.
        root = menubar.rootNode();
        nodeEditor.setPath(null, true);
        treeModel.setRoot(root);
        return true;
    }

    /** The script editor of the selected menu node. */
    public CodeEditor getNodeEditor() {
        // Gives callers access to the shared Python editor that shows the selected node's script.
        return nodeEditor.scriptArea;
    }

    public void doSave(ScriptConfig scriptConfig) throws PropertyVetoException {
        ClientScriptConfig sc = (ClientScriptConfig)scriptConfig;
        // root is the object the tree edits, so structural changes are already in it; only the
        // form still needs committing. A failed commit throws a veto with an empty message, and
        // the config is not updated.
        if (commitChanges())
            sc.setMenuRoot(root);
        else
            throw new PropertyVetoException("", null);
    }

    public Icon getIcon() {
        return VectorIcons.getInteractive("window-up");
    }

    public String getTitleKey() {
        return "fpmi.ClientScriptEditor.MenuEditor";
    }


    /**
     * Commit changes in the node editor pane.
     * @return true if the changes were accepted
     */
    public boolean commitChanges() {
        // Delegates to the form. Returns true when no node is loaded.
        return nodeEditor.commitChanges();
    }


    /**
     * Fetch the root node, which may actually be a leaf in the case that we
     * are only editing a single menu item.  Either way, this is what is applied
     * to the script configuration.
     * @return the root node
     */
    public MenuNode getRoot() {
        return root;
    }


   public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        // Installs completion hints into the single script editor that every leaf shares.
        ScriptIntelliHints.install(nodeEditor.scriptArea, hints);
    }

    ////////////////

    private static final String ACCEL_NONE = String.format("- %s -", BundleUtil.i18n("words.none"));


    /**
     * The form for one node. Its widgets hold edited values until commitChanges copies them into
     * node. path and node are both null when nothing is loaded.
     */
    class MenuNodeEditor extends JPanel {

        MenuNode[] path;            // the path in the tree selected
        MenuNode node;              // the last node in the path

        JTextField txtName;
        JTextField txtDesc;
        JTextField txtIconPath;
        JLabel lblAccel;
        JButton btnAccelChooser;
        JButton btnAccelRemover;
        JButton btnIconChooser;
        JTextField txtMnem;

        CodeEditor scriptArea;

        KeystrokeChooser keystrokeChooser;
        ImageChooser imageChooser;

        /**
         * The pending accelerator. It is set by loading a node, by the chooser or by the remover,
         * and is written to the node only on commit.
         */
        KeystrokeKey selectedKeystroke;

        public MenuNodeEditor() {
            initComponents();
            initEvents();
        }

        protected void initEvents() {

            keystrokeChooser = new KeystrokeChooser();
            
            btnAccelChooser.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    keystrokeChooser.reset();
                    
                    // On OK, the chosen stroke string is parsed with KeyStroke.getKeyStroke. A
                    // null result shows an error and keeps the earlier choice. An
                    // IllegalArgumentException is swallowed and also keeps it.
                    int result = JOptionPane.showOptionDialog(MenuNodeEditor.this, 
                        keystrokeChooser, 
                        BundleUtil.get().getStringLenient("fpmi.MenuEditor.MenuNodeEditor.Dialog.ChooseKeystroke.Title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                    
                    if(result == JOptionPane.OK_OPTION) {
                        try {
                            KeystrokeKey key = keystrokeChooser.getKeyStrokeString();
                            KeyStroke validate = KeyStroke.getKeyStroke(key.getStroke());
                            if(validate == null) {
                                ErrorUtil.showError(
                                    BundleUtil.get().getStringLenient("fpmi.MenuEditor.MenuNodeEditor.Errors.InvalidKeystroke",key.getStroke())
                                );
                            }
                            else {
                                selectedKeystroke = key;
                                lblAccel.setText(key.getDisplay());
                            }
                        } catch (IllegalArgumentException igOnIt) { }
                    }
                }
            });
            
            btnAccelRemover.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectedKeystroke = null;
                    lblAccel.setText(ACCEL_NONE);
                }
            });
            
            btnIconChooser.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The image chooser is created on first use, with the JFrame that contains
                    // this panel as its parent, and is reused afterwards.
                    if(imageChooser == null)
                        imageChooser = new ImageChooser((JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, MenuEditor.this));
                    
                    // The chooser starts from the current text, and whatever it returns replaces
                    // the field.
                    String p = imageChooser.choosePath(txtIconPath.getText());
                    txtIconPath.setText(p);
                }
            });


        }

        protected void initComponents() {
            txtName = new JTextField(20);
            txtDesc = new JTextField(50);
            txtMnem = new JTextField(5);
            txtIconPath = new JTextField(30);
            btnIconChooser = new JideButton(IconUtil.getIcon("folder_view"));
            
            lblAccel = new JLabel(ACCEL_NONE);
            lblAccel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(2,2,3,2)));
            lblAccel.setToolTipText(BundleUtil.get().getString(
                "fpmi.MenuEditor.MenuNodeEditor.AcceleratorTooltip"));
            
            btnAccelChooser = new JideButton(IconUtil.getIcon("keyboard_key"));
            btnAccelChooser.setToolTipText(BundleUtil.get().getStringLenient("fpmi.MenuEditor.MenuNodeEditor.SetAcceleratorTooltip"));
            btnAccelRemover = new JideButton(IconUtil.getIcon("delete2"));
            btnAccelRemover.setToolTipText(BundleUtil.get().getStringLenient("fpmi.MenuEditor.MenuNodeEditor.RemoveAcceleratorTooltip"));

            // MigLayout pairs each header row with a field row below it. The accelerator label and
            // its two buttons share one cell through split 3.
            JPanel topForm = new JPanel(new MigLayout("ins 0"));
            topForm.setBorder(new CategorySectionBorder("fpmi.MenuEditor.MenuNodeEditor.Title"));

            topForm.add(HeaderLabel.forKey("words.name"));
            // wrap after the header row so the fields start on the next row
            topForm.add(HeaderLabel.forKey("words.icon"), "wrap");

            topForm.add(txtName, "growx, gapleft 5px");
            topForm.add(txtIconPath, "gapleft 5px, growx, split");
            topForm.add(btnIconChooser, "wrap");

            topForm.add(HeaderLabel.forKey("SQLTag.Prop.Tooltip"), "wrap");
            topForm.add(txtDesc, "gapleft 5px, spanx 3, growx, wrap");

            topForm.add(HeaderLabel.forKey("words.accelerator"));
            // wrap after the header row so the fields start on the next row
            topForm.add(HeaderLabel.forKey("fpmi.MenuEditor.MenuNodeEditor.FieldLabels.MnemonicCharacter"), "wrap");
            topForm.add(lblAccel, "gapleft 5px, split 3");
            topForm.add(btnAccelChooser);
            topForm.add(btnAccelRemover);
            topForm.add(txtMnem, "gapLeft 5px");




            // Enabled here, but setPath later enables the editor only for leaves. setAllEnabled
            // does not touch it.
            scriptArea = CodeEditorFactory.newPythonEditor();
            scriptArea.setEnabled(true);
            scriptArea.setBorder(new CategorySectionBorder(
                    "fpmi.MenuEditor.MenuNodeEditor.ScriptArea.Title"));

            setLayout(new MigLayout("ins 0"));
            add(topForm, "growx, pushx, wrap");
            add(scriptArea, "grow, push");
            // The form stays disabled until setPath loads a node.
            setAllEnabled(false);

        }

        private void setAllEnabled(boolean b) {
            txtName.setEnabled(b);
            txtDesc.setEnabled(b);
            txtMnem.setEnabled(b);
            txtIconPath.setEnabled(b);
            btnAccelChooser.setEnabled(b);
            btnIconChooser.setEnabled(b);
            btnAccelRemover.setEnabled(b);
        }

        private String ifNullEmpty(String s) {
            return s == null ? "" : s;
        }

        /**
         * Commit the current changes to the menu tree.
         * @return true if the commit was successful, false if something is
         * wrong with the data.
         */
        public boolean commitChanges() {

            // With no node loaded there is nothing to validate, and the method succeeds.
            if(node != null) {

                // An empty name is refused before any field is written, so the node stays
                // unchanged.
                if (txtName.getText().length() <= 0) {
                    ErrorUtil.showError(
                            BundleUtil.i18n("fpmi.MenuEditor.MenuNodeEditor.Errors.MustGiveItemName"));
                    return false;
                }

                node.setName(txtName.getText());
                // Only the first character is kept as the mnemonic: "Save" becomes "S". An empty
                // field stores null.
                if(txtMnem.getText().length() > 0)
                    node.setMnemonic(txtMnem.getText().substring(0,1));
                else
                    node.setMnemonic(null);
                    
                node.setDescription(txtDesc.getText());
                node.setIconPath(txtIconPath.getText());
                // These fields are written before the script check, so answering No to the compile
                // warning still keeps them; only the script is not written.
                node.setAccelerator(selectedKeystroke);

                int confirm = JOptionPane.OK_OPTION;

                // Only leaves carry scripts, so only their text is compiled. The compiled result
                // is discarded; only a PyException matters.
                if (node.isLeaf()) {

                    // try to compile the code to catch syntax errors
                    try {
                        Py.compile_flags(scriptArea.getText(),"<string>", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
                    } catch (PyException e) {
                        // prompt the user that the script has errors
                        confirm =
                                JOptionPane.showConfirmDialog(this,
                                        BundleUtil.i18n("fpmi.MenuEditor.MenuNodeEditor.Dialog.CompileWarning.Title", e.toString()),
                                        BundleUtil.i18n("fpmi.MenuEditor.MenuNodeEditor.Dialog.CompileWarning.Title"),
                                        JOptionPane.YES_NO_OPTION);
                    }

                }

                // JOptionPane.YES_OPTION and OK_OPTION are both 0, so answering Yes accepts the
                // script. No makes the commit fail, and callers such as the selection model treat
                // that as a veto.
                if (confirm == JOptionPane.OK_OPTION) {
                    node.setScript(scriptArea.getText());

                    // Tells the model the node changed so the renderer redraws its name, mnemonic
                    // and accelerator.
                    treeModel.nodeChanged(node);
                } else {
                    return false;
                }
            }
            return true;
        }

        public void setPath(Object[] objPath) {
            setPath(objPath, false);
        }

        /**
         * With cancel false, the node shown so far is committed before being replaced. The commit
         * result is not checked here.
         */
        public void setPath(Object[] objPath, boolean cancel) {

            if (!cancel)
                commitChanges();

            if(objPath != null) {
                setAllEnabled(true);
                // Every element of the tree path must be a MenuNode; the last one becomes the
                // edited node.
                path = new MenuNode[objPath.length];
                for(int i=0; i<objPath.length; i++) {
                    path[i] = (MenuNode)objPath[i];
                }
                node = path[path.length-1];
                txtName.setText(ifNullEmpty(node.getName()));
                txtDesc.setText(ifNullEmpty(node.getDescription()));
                txtMnem.setText(ifNullEmpty(node.getMnemonic()));
                txtIconPath.setText(ifNullEmpty(node.getIconPath()));
                selectedKeystroke = node.getAccelerator();
                lblAccel.setText(selectedKeystroke == null ? ACCEL_NONE : selectedKeystroke.getDisplay());
                scriptArea.setText(ifNullEmpty(node.getScript()));
                // Menus that have children cannot hold a script, so the editor is enabled only for
                // leaves.
                scriptArea.setEnabled(node.isLeaf());

                setAllEnabled(true);
            }
            else {
                path = null;
                node = null;
                txtName.setText("");
                txtDesc.setText("");
                txtMnem.setText("");
                txtIconPath.setText("");
                lblAccel.setText(ACCEL_NONE);
                scriptArea.setText("");
                setAllEnabled(false);
            }
        }
    }


    /**
     * A cell renderer for the menu tree -- renders mnemonic characters,
     * accelerators and icons if specified in the menu node.
     */
    static class MenuCellRenderer extends DefaultTreeCellRenderer {

        /**
         * The default renderer sets colours and selection state first; the text and icon are then
         * replaced.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            MenuNode node = (MenuNode)value;
            String text = node.getName();
            String mnem = node.getMnemonic();
            KeystrokeKey accel = node.getAccelerator();
            
            boolean htmlAdded = false;
            
            if(mnem != null && mnem.length() > 0) {
                mnem = mnem.substring(0,1);
                // Underlines the first case-insensitive match of the mnemonic: "Open File" with
                // mnemonic "f" becomes <HTML>Open <U>F</U>ile.
                int index = text.toLowerCase().indexOf(mnem.toLowerCase());
                if(index != -1) {
                    htmlAdded = true;
                    text = "<HTML>"+text.substring(0, index) + "<U>" + text.substring(index,index+1) +
                            "</U>"+text.substring(index+1, text.length());
                }
            }
            
            if(accel != null) {
                // The HTML prefix is added only once, whether it came from the mnemonic step or
                // from here.
                if(!htmlAdded)
                    text = "<HTML>"+ text;
                
                // The accelerator's display text follows the name in small grey type, separated by
                // two non-breaking spaces.
                text += "&nbsp;&nbsp;<font color='#888888'><small>"+accel.getDisplay()+"</small></FONT>";
            }

            setText(text);
            
            // Icons are drawn only for leaves with a non-empty path, at 16 by 16 pixels; menus and
            // leaves without a path get no icon.
            if(node.isLeaf() && node.getIconPath() != null && node.getIconPath().length() > 0)
                setIcon(new PathIcon(this, node.getIconPath(), 16, 16));
            else
                setIcon(null);
                
            return this;

        }
    }

    /**
     * A custom tree selection model that vetoes modifications to selections that occur
     * while the node editor is yet to be resolved.
     */
    class MenuTreeSelectionModel extends DefaultTreeSelectionModel {

        /**
         * Each selection mutator checks the commit first. When the form's data is rejected the
         * change is dropped, so the user stays on the node being edited.
         */
        public void addSelectionPath(TreePath path) {
            if(getVetoes())
                return;

            super.addSelectionPath(path);
        }

        public void addSelectionPaths(TreePath[] paths) {
            if(getVetoes())
                return;

            super.addSelectionPaths(paths);
        }

        public void clearSelection() {
            if(getVetoes())
                return;

            super.clearSelection();
        }

        public void removeSelectionPath(TreePath path) {
            if(getVetoes())
                return;

            super.removeSelectionPath(path);
        }

        public void removeSelectionPaths(TreePath[] paths) {
            if(getVetoes())
                return;

            super.removeSelectionPaths(paths);
        }

        public void setSelectionPath(TreePath path) {
            if(getVetoes())
                return;

            super.setSelectionPath(path);
        }

        public void setSelectionPaths(TreePath[] pPaths) {
            if(getVetoes())
                return;

            super.setSelectionPaths(pPaths);
        }

        /**
         * Has the side effect of committing the form; a failed commit counts as a veto.
         */
        private boolean getVetoes() {
            boolean veto = !nodeEditor.commitChanges();
            return veto;
        }
    }
}

/*
 * A Swing panel for editing a component's custom properties. Each descriptor is wrapped in a
 * DPDProxy row of a table with name, type, description and an optional drop-target column. The
 * type cell edits through a tree combo box that lists the standard classes plus user-defined
 * types, loaded lazily from the tag providers. Toolbar add/delete actions, Ctrl+V paste and
 * drag-and-drop all change the same table model. Removing an original property records its proxy
 * and the property bindings that use it. Callers read the live row list, the removed set and the
 * removed-binding list, normally after stop() has ended any edit.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.AbstractPropertyAdapter;
import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyInteractionDescriptor;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.PMIChart;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.RegexPatternFormatter;
import com.garvozo.ignition.client.util.gui.tree.AbstractAsynchronousTreeNode;
import com.garvozo.ignition.client.util.gui.tree.BasicRenderer;
import com.garvozo.ignition.client.util.gui.tree.DefaultErrorNode;
import com.garvozo.ignition.client.util.gui.tree.DefaultLeafNode;
import com.garvozo.ignition.client.util.gui.tree.DefaultLoadingNode;
import com.garvozo.ignition.client.util.gui.tree.DefaultParentNode;
import com.garvozo.ignition.client.util.gui.tree.RenderableTreeNode;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.util.TagUtilities;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.jidesoft.combobox.TreeExComboBox;
import com.jidesoft.grid.TreeComboBoxCellEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements DPDCreator by returning itself from getCreator(), so every DPDProxy the table model
 * builds gets this panel as its creator.
 */
class CustomPropertyEditPanel extends JPanel implements DPDCreator {
    /**
     * Icon keys shared by the node getIconKey() methods and the BasicRenderer icon registrations
     * in the constructor; the two must stay identical.
     */
    private static final String TAG_FOLDER = "tagfolder";
    private static final String UDT_DEF = "udtdef";

    private JTable table;
    private DPDTableModel tableModel;
    private BasicRenderer customRenderer;

    private DefaultTreeModel treeModel;

    private JFormattedTextField nameTF;

    private DesignerContext context;

    /**
     * When false the table model reports three columns, so the drop-target column is never shown
     * or edited.
     */
    private boolean dropTargetColumn;
    /**
     * Type choices for the "Standard Types" branch; the first entry is also the default type for
     * rows made by the add action, so it must not be empty.
     */
    private Class[] classOpts;

    /**
     * Stays null unless the component passed in is a MutableDynamicPropertyProvider;
     * removeProperties casts it back to JComponent to look up its bindings.
     */
    private MutableDynamicPropertyProvider provider = null;
    
    // enables us to track whether cancel was clicked while a new row is being added
    private int lastNewRow = -1;
    
    /**
     * Delegates with the provider cast to JComponent, so the provider must also be a Swing
     * component.
     */
    protected CustomPropertyEditPanel(DesignerContext context, MutableDynamicPropertyProvider provider, DynamicPropertyDescriptor[] properties, Class[] classOpts, boolean dropTargetColumn) {
        this(context, (JComponent) provider, properties, classOpts, dropTargetColumn);
        this.provider = provider;
    }

    /**
     * Builds the table, its editors, key bindings and toolbar; the provider field is set first
     * because createTypeTree reads it to decide whether to add the user-defined branch.
     */
    protected CustomPropertyEditPanel(DesignerContext context, JComponent provider, DynamicPropertyDescriptor[] properties, Class[] classOpts, boolean dropTargetColumn) {
        if (provider instanceof MutableDynamicPropertyProvider) {
            this.provider = (MutableDynamicPropertyProvider) provider;
        }
        
        this.context = context;
        this.classOpts = classOpts;
        this.dropTargetColumn = dropTargetColumn;

        // Wraps each incoming descriptor in a proxy and records its name as an original, which
        // later decides whether a removal is tracked.
        tableModel = new DPDTableModel(properties);

        table = new JTable(tableModel);


        table.setRowHeight(20);

        table.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Routes Ctrl+V to the standard paste action, so pasted data reaches the transfer
        // handler's importData.
        table.getInputMap().put(KeyStroke.getKeyStroke("ctrl V"), TransferHandler.getPasteAction().getValue(Action.NAME));
        table.setTransferHandler(transferHandler);
        // The type column holds TreePaths into the type tree, so this renderer turns the last node
        // into text: a class's simple name, a UDT's friendly type display, an empty string for
        // null and "?" for anything that is not a TreePath.
        table.setDefaultRenderer(TreePath.class,
                                 new DefaultTableCellRenderer() {
                                     protected void setValue(Object value) {
                                         if (value == null) {
                                             setText("");
                                         } else if (value instanceof TreePath) {
                                             Object last = ((TreePath) value).getLastPathComponent();

                                             if (last instanceof BasicTypeNode) {
                                                 BasicTypeNode node = (BasicTypeNode) last;
                                                 setText(node.getType().getSimpleName());

                                             } else if (last instanceof UDTTypeNode) {
                                                 UDTTypeNode node = (UDTTypeNode) last;
                                                 setText(TagUtilities.getTypeDefinitionFriendlyDisplay(node.getPathToType()));
                                             }
                                         } else {
                                             setText("?");
                                         }
                                     }
                                 });

        // Accepts either an empty string or an identifier-like name: a letter or underscore, then
        // word characters, so "_a1" passes and "1a" does not; an empty committed name makes
        // setValueAt remove the row.
        RegexPatternFormatter formatter = new RegexPatternFormatter(Pattern.compile("^$|[a-zA-Z_]\\w*"));
        // Rejects edits that break the pattern and commits each valid edit straight away.
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);

        nameTF = new JFormattedTextField(formatter);
        nameTF.setBorder(null);

        // Escape in the name field runs doCancel, which cancels the edit and so can discard a
        // freshly added row.
        nameTF.getInputMap().put(
                DynamicPropertyProviderCustomizer.ESCAPE,
                "doCancel");
        nameTF.getActionMap().put("doCancel", doCancel);

        // The name column gets its own editor so that cancelling the name of a just-added row
        // deletes that row instead of leaving an unnamed one.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(nameTF) {
            public void cancelCellEditing() {
                // if we're editing the name of the last added row, remove it
                if (lastNewRow == table.getEditingRow() && table.getEditingColumn() == 0) {
                    // Removal is deferred until after the editor has finished cancelling, so the
                    // row is not taken away while the table still holds it as the editing row.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            tableModel.removeProperties(lastNewRow);
                            lastNewRow = -1;
                        }
                    });
                }
                super.cancelCellEditing();
            }

            // Selects the whole name after a delay of 50 so the text field already shows the value
            // when the selection is applied, letting typing replace the old name.
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                EDTUtil.invokeLater(new Runnable() {
                    public void run() {
                        nameTF.selectAll();
                    }
                },50);
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

        });

        // Escape on the table itself also cancels any edit in progress.
        table.getInputMap().put(
                DynamicPropertyProviderCustomizer.ESCAPE,
                "doCancel");
        table.getActionMap().put("doCancel", doCancel);

        // Tree renderer shared by every type combo box; it maps the icon keys returned by the UDT
        // and folder nodes to icons, and gives folders a separate open icon.
        customRenderer = new BasicRenderer();
        customRenderer.addIcon(UDT_DEF, ClientIconUtil.getRootIcon("tags/tree-udt-tag.png"));
        customRenderer.addIcon(TAG_FOLDER, ClientIconUtil.getRootIcon("tags/tree-folder.png"));
        customRenderer.addOpenIcon(TAG_FOLDER, ClientIconUtil.getRootIcon("tags/tree-folder-open.png"));

        // The type tree is built once and the same model backs each combo box, so UDT folders that
        // have loaded stay loaded.
        treeModel = createTypeTree(classOpts);

        // every combo box created by this editor shares the same tree model
        TreeComboBoxCellEditor editor = new TreeComboBoxCellEditor(treeModel) {

            // Called by the cell editor to make its combo box; the anonymous subclass sets up the
            // tree view, decides which nodes can be picked and how a chosen path is shown.
            protected TreeExComboBox createTreeComboBox() {
                TreeExComboBox classTree = new TreeExComboBox(treeModel) {

                    // The hidden root leaves "Standard Types" as the first visible row, which
                    // expandRow(0) opens by default.
                    protected void setupTree(JTree tree) {

                        super.setupTree(tree);
                        tree.setCellRenderer(customRenderer);
                        tree.setRootVisible(false);
                        tree.setShowsRootHandles(true);
                        tree.expandRow(0);

                    }

                    // Only leaf type nodes can be picked; provider, folder, loading and error
                    // nodes are refused.
                    protected boolean isValidSelection(TreePath path) {
                        return path.getLastPathComponent() instanceof BasicTypeNode ||
                               path.getLastPathComponent() instanceof UDTTypeNode;
                    }

                    // The combo box value is a TreePath, so its text comes from the last node's
                    // toString: a class simple name or a UDT item name.
                    public String convertElementToString(Object object) {
                        TreePath path = (TreePath) object;
                        return path == null ? "" : path.getLastPathComponent().toString();
                    }
                };


                classTree.setKeepPopupSize(true);
                classTree.setStretchToFit(false);
                classTree.setBackground(Color.WHITE);
                classTree.setBorder(null);
                classTree.setMaximumRowCount(18);
                return classTree;
            }
        };

        // A double click is needed to open the type editor, so a single click only selects the
        // row.
        editor.setClickCountToStart(2);

        table.setDefaultEditor(TreePath.class, editor);

        // The toolbar buttons run the add and delete actions defined further down.
        JComponent tbar = JideToolbarButton.newVerticalToolbar(
                new Action[]{
                        addAction,
                        deleteAction
                });

        setLayout(new MigLayout("ins 0"));

        add(new JScrollPane(table), "push, grow");
        add(tbar, "ay 0%");

    }

    /**
     * Lets rows be dragged, and dropped as inserted rows anywhere in the viewport, even below the
     * last row.
     */
    public void enabledDragAndDrop() {
        table.setFillsViewportHeight(true);
        table.setDragEnabled(true);
        table.setDropMode(DropMode.INSERT_ROWS);

    }


    /**
     * Moves rows as DPDList snapshots; the same handler serves dragging out, dropping in and
     * Ctrl+V paste.
     */
    private final TransferHandler transferHandler = new TransferHandler() {

        // Only data of this flavor is accepted, so drops and pastes of anything else are refused.
        DataFlavor flavor = LocalObjectTransferable.flavorForClass(DPDList.class);
        // The proxies picked up by the most recent drag, kept so exportDone can remove them after
        // a move.
        List<DPDProxy> dragged = new ArrayList<DPDProxy>();

        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY_OR_MOVE;
        }

        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(flavor);
        }

        // Records the selected proxies and hands out a DPDList of their descriptors; with no
        // selection it returns null, so no transfer starts.
        protected Transferable createTransferable(JComponent c) {
            int[] rows = table.getSelectedRows();
            dragged.clear();
            for (int row : rows)
                dragged.add(tableModel.getDPD(row));
            if (rows.length > 0)
                return new LocalObjectTransferable(new DPDList(rows, tableModel));
            return null;
        }

        // After a move, the dragged rows themselves are removed from this table. Copies dropped
        // into this table are kept.
        protected void exportDone(JComponent source, Transferable data, int action) {
            if (action == MOVE) {
                // DPDProxy keeps Object's identity equals, so only the dragged rows match.
                tableModel.props.removeIf(dragged::contains);
                tableModel.fireTableDataChanged();
            }
        }

        // New rows are appended to the end of the table through addAll, whatever the drop location
        // was; errors are shown to the user and the drop is reported as failed.
        public boolean importData(TransferHandler.TransferSupport support) {
            if (support.isDataFlavorSupported(flavor)) {
                try {
                    DPDList dpds = (DPDList) support.getTransferable().getTransferData(flavor);
                    tableModel.addAll(dpds);
                    return true;
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            }
            return false;
        }


    };

    /**
     * A transfer payload: a list of descriptors read from the selected proxies at drag time, so
     * later edits to the rows do not change it.
     */
    public static class DPDList extends ArrayList<DynamicPropertyDescriptor> {

        /**
         * The capacity is the selection size; each row's descriptor comes from read() on its
         * proxy, in selection order.
         */
        public DPDList(int[] selectedRows, DPDTableModel model) {
            super(selectedRows.length);
            for (int i = 0; i < selectedRows.length; i++) {
                add(model.getDPD(selectedRows[i]).read());
            }
        }
    }


    /**
     * The root holds "Standard Types" at child index 0 and, except for charts, the asynchronously
     * loaded "User Defined" branch at index 1; findPathForType relies on that order.
     */
    private DefaultTreeModel createTypeTree(Class[] standardTypes) {

        // List of standard Types as well as List of UDTs
        DefaultTreeModel model = new DefaultTreeModel(null);
        DefaultParentNode root = new DefaultParentNode(null, "root");

        // Each standard class becomes a leaf in the same order as the class options passed in.
        DefaultParentNode standard = new DefaultParentNode(root, "Standard Types");
        root.addChild(standard);


        for (Class clazz : standardTypes) {
            standard.addChild(new BasicTypeNode(standard, clazz));

        }   
        
        // charts get no user defined types
        if ( !( provider instanceof PMIChart) ) {

            // Its children are loaded later by the asynchronous node, so building the tree does
            // not query the tag providers.
            UDTRootNode udtRoot = new UDTRootNode(model, root);
            root.addChild(udtRoot);

        }
        // The root is set after all children are attached, so the model is never observed with a
        // partial tree.
        model.setRoot(root);
        return model;
    }

    /**
     * Maps a row's current type to a path in the type tree, so the type cell shows and preselects
     * it; it returns whatever the depth-first search finds, which can be null.
     */
    private TreePath findPathForType(DPDProxy dpd) {

        final Class<?> type = dpd.getPropertyType();
        // For a UDT type the search follows the stored type path: it enters a provider only when
        // the provider name matches the path's source, ignoring case, and a folder only when the
        // folder is an ancestor of the type path, so unrelated branches are skipped.
        if (type == UDTProperty.class) {
            UDTProperty udt = (UDTProperty) dpd.read().getValue();
            if (udt != null) {
                final TagPath qualifiedType = udt.getQualifiedType();
                TreeNode udtRoot = (TreeNode) treeModel.getRoot();
                // Child index 1 is the "User Defined" branch that createTypeTree adds after
                // "Standard Types".
                udtRoot = udtRoot.getChildAt(1);

                return TreeVisitor.depthFirstSearch(udtRoot, new TreeVisitor() {
                    public boolean visit(TreeNode node) {
                        // Provider and folder nodes are never a match themselves; they only set
                        // whether the search goes below them.
                        if (node instanceof UDTProviderNode) {
                            String name = ((UDTProviderNode) node).getProviderName();
                            traverseDeeper = TypeUtilities.equalsIgnoreCase(name, qualifiedType.getSource());
                            return false;
                        }
                        else if (node instanceof UDTFolderNode) {
                            UDTFolderNode fn = (UDTFolderNode) node;
                            traverseDeeper = fn.folderPath.isAncestorOf(qualifiedType);
                            return false;
                        }
                        else {
                            // A UDT leaf matches only when its full type path equals the stored
                            // one.
                            return node instanceof UDTTypeNode && (((UDTTypeNode) node).matches(qualifiedType));
                        }
                    }
                });
            }
        }

        // Used for every non-UDT type and for a UDT row whose value is null: finds the
        // standard-type leaf whose class is the same object as the row's type.
        return TreeVisitor.depthFirstSearch((TreeNode) treeModel.getRoot(), new TreeVisitor() {
            public boolean visit(TreeNode node) {
                return node instanceof BasicTypeNode && ((BasicTypeNode) node).getType() == type;
            }
        });


    }


    /**
     * A selectable leaf for a standard class, shown by simple name; setValueAt copies its class
     * into the row.
     */
    private class BasicTypeNode extends DefaultLeafNode {
        Class type;

        public BasicTypeNode(TreeNode parent, Class type) {
            super(parent);
            this.type = type;

        }

        public Class getType() {
            return type;
        }

        public String toString() {
            return type.getSimpleName();
        }


    }


    /**
     * A selectable leaf for one user-defined type, identified by its full type path; setValueAt
     * wraps that path in a new UDTProperty.
     */
    private class UDTTypeNode extends DefaultLeafNode implements RenderableTreeNode {

        TagPath typeId;

        protected UDTTypeNode(TreeNode parent, TagPath typeId) {
            super(parent);
            this.typeId = typeId;
        }

        public String toString() {
            return typeId.getItemName();
        }

        public Object getIconKey() {
            return UDT_DEF;
        }

        public int getFontStyle() {
            return Font.PLAIN;
        }

        public String getTooltipText() {
            return null;
        }

        public TagPath getPathToType() {
            return typeId;
        }

        /**
         * Exact TagPath equality, so a type in another provider or folder with the same item name
         * does not match.
         */
        public boolean matches(TagPath path) {
            TagPath pathToType = getPathToType();
            boolean match = pathToType.equals(path);

            return match;
        }


    }


    /**
     * The "User Defined" branch; its children are one node per tag provider whose allowed types
     * include UDTs.
     */
    private class UDTRootNode extends AbstractAsynchronousTreeNode<TreeNode> {

        public UDTRootNode(DefaultTreeModel treeModel, TreeNode parent) {
            super(treeModel, parent);
        }

        public String toString() {
            return "User Defined";
        }

        protected TreeNode newLoadingNode() {
            return new DefaultLoadingNode(this);
        }

        protected TreeNode newErrorNode(Throwable ex) {
            return new DefaultErrorNode(this, ex.toString());
        }

        /**
         * Runs when the branch is expanded; if a default tag provider name is set, an extra node
         * with an empty provider name is put first, and it is shown as "Tags".
         */
        protected List<TreeNode> loadChildren() throws Exception {

            List<TreeNode> ret = new ArrayList<TreeNode>();

            for (TagProviderProps p : context.getTagManager().getProviderProperties()) {
                if (p.getAllowedTypes().contains(TagTypeDescriptor.UDT_TYPE)) {
                    ret.add(new UDTProviderNode(treeModel, this, p.getName()));
                }
            }
            if (!StringUtils.isBlank(context.getDefaultTagProviderName())) {
                ret.add(0, new UDTProviderNode(treeModel, this, ""));
            }
            return ret;
        }

    }


    /**
     * A top-level UDT folder for one provider, rooted at that provider's type path; an empty name
     * stands for the default provider.
     */
    private class UDTProviderNode extends UDTFolderNode {

        UDTProviderNode(DefaultTreeModel treeModel, TreeNode parent, String providerName) {
            super(treeModel, parent, TagConstants.makeTypePath(new BasicTagPath(providerName)));
        }

        /**
         * A blank name means the default provider, shown as "Tags" in bold italic.
         */
        protected boolean isDefaultProvider() {
            return StringUtils.isBlank(getProviderName());
        }

        public String toString() {
            if (isDefaultProvider()) {
                return "Tags";
            } else {
                return getProviderName();
            }
        }

        /**
         * The name is read back from the source of the type path built in the constructor.
         */
        public String getProviderName() {
            return getPath().getSource();
        }

        public Object getIconKey() {
            return TAG_FOLDER;
        }

        public int getFontStyle() {
            return isDefaultProvider() ? Font.BOLD | Font.ITALIC : Font.PLAIN;
        }

        public String getTooltipText() {
            return null;
        }

        protected TreeNode newLoadingNode() {
            return new DefaultLoadingNode(this);
        }

        protected TreeNode newErrorNode(Throwable ex) {
            return new DefaultErrorNode(this, ex.toString());
        }


    }

    /**
     * A folder in a provider's type tree; each one browses its own path when it loads, so deep
     * folders are only read when opened.
     */
    private class UDTFolderNode extends AbstractAsynchronousTreeNode<TreeNode> {

        TagPath folderPath;

        public UDTFolderNode(DefaultTreeModel treeModel, TreeNode parent, TagPath folderPath) {
            super(treeModel, parent);
            this.folderPath = folderPath;
        }

        public TagPath getPath() {
            return folderPath;
        }

        /**
         * Blocks on the browse result with get(); a failure propagates to the asynchronous node,
         * which shows it through newErrorNode.
         */
        protected List<TreeNode> loadChildren() throws Exception {

            Results<NodeDescription> tags = context.getTagManager().browseAsync(folderPath, BrowseFilter.NONE).get();

            List<TreeNode> ret = new ArrayList<TreeNode>();


            // A null result gives an empty folder; anything that is neither a UDT type nor a
            // folder is left out.
            if (tags != null) {

                for (NodeDescription tag : tags.getResults()) {

                    if (tag.getObjectType() == TagObjectType.UdtType) {
                        ret.add(new UDTTypeNode(this, folderPath.getChildPath(tag.getName())));
                    } else if (tag.getObjectType() == TagObjectType.Folder) {
                        ret.add(new UDTFolderNode(treeModel, this, folderPath.getChildPath(tag.getName())));
                    }

                }

            }
            return ret;
        }

        public String toString() {
            return folderPath.getItemName();
        }

        protected TreeNode newLoadingNode() {
            return new DefaultLoadingNode(this);
        }

        /**
         * Prints the stack trace as well as showing the message in the tree.
         */
        protected TreeNode newErrorNode(Throwable ex) {
            ex.printStackTrace();
            return new DefaultErrorNode(this, ex.toString());
        }

    }



    /**
     * Backs the table with the live list of proxies plus what removals must be applied later: the
     * removed originals and the bindings that used them.
     */
    private class DPDTableModel extends AbstractTableModel {

        /**
         * Column indexes; name, type and description are always present and the drop column is
         * last, so getColumnCount can leave it out.
         */
        private static final int NAME_COL = 0;
        private static final int DESC_COL = 2;
        private static final int TYPE_COL = 1;
        private static final int DROP_COL = 3;

        /**
         * Names of the properties present when the panel opened; only removals of these are
         * tracked, and each name is taken out once its removal is recorded.
         */
        List<String> originalDPDNames;
        List<DPDProxy> props;
        /**
         * Original proxies the user deleted, collected so the caller can take them off the
         * component.
         */
        HashSet<DPDProxy> removedProps;
        /**
         * Bindings found on a deleted original property, one entry per adapter, collected so the
         * caller can remove them.
         */
        ArrayList<PropertyAdapterConfig> removedPropertyAdapters;

        public DPDTableModel(DynamicPropertyDescriptor[] props) {
            this.props = new ArrayList<DPDProxy>(props.length);
            this.removedProps = new HashSet<DPDProxy>();
            this.removedPropertyAdapters = new ArrayList<PropertyAdapterConfig>();
            this.originalDPDNames = new ArrayList<String>();
            for (DynamicPropertyDescriptor dpd : props) {
                this.props.add(new DPDProxy(getCreator(), dpd));
                originalDPDNames.add(dpd.getName());
            }
        }

        public List<DPDProxy> getProps() {
            return this.props;
        }

        public HashSet<DPDProxy> getRemovedProps() {
            return this.removedProps;
        }

        public ArrayList<PropertyAdapterConfig> getRemovedPropertyAdapterList(){
            return this.removedPropertyAdapters;
        }

        /**
         * Wraps copies of the given descriptors in new proxies at the end of the list; drop and
         * paste go through here, so each transfer gives new rows.
         */
        public void addAll(List<DynamicPropertyDescriptor> all) {
            for (DynamicPropertyDescriptor dpd : all) {
                props.add(new DPDProxy(getCreator(), dpd.getName(), dpd.getShortDescription(), dpd.getPropertyType(), dpd.getValue(), dpd.isDropTarget()));
            }
            fireTableDataChanged();
        }

        /**
         * New rows are never drop targets and always go at the end, which the add action uses to
         * know their index.
         */
        public void addProperty(String name, String desc, Class<?> type, Object value) {
            props.add(new DPDProxy(getCreator(), name, desc, type, value, false));
            fireTableDataChanged();
        }

        /**
         * Works from the last index down, so earlier indexes stay valid; with rows [1, 3] of five,
         * row 3 goes first and row 1 still points at the same proxy. The indexes must be
         * ascending, as JTable.getSelectedRows gives them.
         */
        public void removeProperties(int... selRows) {
            for (int i = selRows.length - 1; i >= 0; i--) {
                DPDProxy proxy = props.get(selRows[i]);
                String proxyName = proxy.getName();
                // Rows added in this panel only leave the list; an original also has its proxy
                // recorded and its bindings gathered.
                if(originalDPDNames.contains(proxy.getName())){
                    this.removedProps.add(proxy);
                    JComponent target = (JComponent)provider;

                    // Looks up the provider component's interaction controller; both scans below
                    // use the provider as source and as target.
                    InteractionController ic = DynamicPropertyUtil.getInteractionController(target);

                    //search for interactions defined with this property as the source
                    InteractionDescriptor[] sourceInteractionDescriptors = ic.getInteractionDescriptorsWithSource(target);

                    //if there are any, note them for removal
                    for(InteractionDescriptor interactionDescriptor : sourceInteractionDescriptors){
                        Adapter adapter = interactionDescriptor.getAdapter();
                        // A binding counts as using this property as its source when its
                        // descriptor names the property as source; it is recorded with the
                        // adapter's target component and target property name.
                        if(adapter instanceof PropertyAdapter && interactionDescriptor instanceof PropertyInteractionDescriptor
                                && proxyName.equals(((PropertyInteractionDescriptor) interactionDescriptor).getSourceProperty())){
                            // An adapter that throws NullPointerException while its target is read
                            // is skipped and not recorded.
                            try{
                                Component targetComponent = ((AbstractPropertyAdapter) interactionDescriptor.getAdapter()).getTarget();
                                String targetPropertyName = ((AbstractPropertyAdapter) interactionDescriptor.getAdapter()).getTargetPropertyName();
                                PropertyAdapter propertyAdapter = (PropertyAdapter)adapter;
                                removedPropertyAdapters.add(new PropertyAdapterConfig(targetPropertyName,propertyAdapter,targetComponent));
                            }
                            catch(NullPointerException ignored){}
                        }
                    }

                    //search for interactions defined with this property as the target
                    InteractionDescriptor[] targetInteractionDescriptors = ic.getInteractionDescriptorsWithTarget(target);

                    //if there are any, note them for removal
                    for(InteractionDescriptor interactionDescriptor : targetInteractionDescriptors){
                        Adapter adapter = interactionDescriptor.getAdapter();
                        // A binding counts as targeting this property when the adapter's target
                        // property name equals it; it is recorded against the provider component.
                        if(adapter instanceof PropertyAdapter && proxyName.equals(((PropertyAdapter) adapter).getTargetPropertyName())){
                            removedPropertyAdapters.add(new PropertyAdapterConfig(proxyName,(PropertyAdapter)adapter,(Component)provider));                            
                        }
                    }
                    // Dropping the name stops a second removal of the same name from being
                    // recorded again.
                    originalDPDNames.remove(proxyName);
                }
                props.remove(selRows[i]);
            }
            fireTableDataChanged();
        }

        /**
         * Three or four columns, depending on whether the drop-target column was asked for.
         */
        public int getColumnCount() {
            return dropTargetColumn ? 4 : 3;
        }

        public int getRowCount() {
            return props.size();
        }

        private DPDProxy getDPD(int row) {
            return props.get(row);
        }

        public Object getValueAt(int row, int columnIndex) {
            switch (columnIndex) {
                case NAME_COL:
                    return getDPD(row).getName();
                case TYPE_COL:
                    // The stored type becomes a TreePath so the renderer and tree combo editor can
                    // work with it; a type with no node in the tree gives null, shown as empty
                    // text.
                    return findPathForType(getDPD(row));
                case DESC_COL:
                    return getDPD(row).getShortDescription();
                case DROP_COL:
                    // A null drop flag reads as false, so the checkbox never receives null.
                    return Boolean.TRUE.equals(getDPD(row).isDropTarget());
            }

            throw new IllegalArgumentException();

        }

        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case NAME_COL:
                    return String.class;
                case TYPE_COL:
                    return TreePath.class;
                case DESC_COL:
                    return String.class;
                case DROP_COL:
                    return Boolean.class;
            }
            throw new IllegalArgumentException();
        }

        public boolean isCellEditable(int row, int col) {
            return true;
        }

        /**
         * Applies an edit to the row's proxy; an empty name removes the row instead of renaming
         * it.
         */
        public void setValueAt(Object value, final int row, int col) {

            // Skips writes for a row that a deferred removal has already taken out.
            if (row >= props.size())
                return;
            
            // An edit to any other row means the new row is no longer the one being named, so
            // cancelling later will not delete it.
            if (row != lastNewRow){
                lastNewRow = -1;
            }
            
            switch (col) {
                case NAME_COL:
                    final String str = (String) value;
                    // Removal is deferred so the editor finishes its commit before the row
                    // vanishes.
                    if ("".equals(str)) {
                        // schedule the remove action to prevent overlap of cellEditor 
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                removeProperties(row);
                            }
                        });
                    } else {
                        // A real name keeps the new row, so clearing the marker stops a later
                        // cancel from deleting it.
                        props.get(row).setName(str);
                        lastNewRow = -1;
                    }
                    break;
                case TYPE_COL:
                    TreePath path = (TreePath) value;
                    if (path != null) {
                        Object last = path.getLastPathComponent();

                        // Folder or null selections leave the type unchanged, since only the two
                        // leaf kinds are handled.
                        if (last instanceof BasicTypeNode) {
                            BasicTypeNode node = (BasicTypeNode) last;
                            props.get(row).setPropertyType(node.getType());
                        } else if (last instanceof UDTTypeNode) {
                            UDTTypeNode node = (UDTTypeNode) last;
                            // A UDT selection stores a UDTProperty for that type path, not a
                            // Class, which is why findPathForType reads the value for UDT rows.
                            UDTProperty prop = new UDTProperty(node.getPathToType());
                            props.get(row).setPropertyType(prop);
                        }
                    }
                    break;
                case DESC_COL:
                    props.get(row).setShortDescription((String) value);
                    break;
                case DROP_COL:
                    // Setting one row as drop target clears every other row and repaints each of
                    // their cells; clearing a row touches only that row.
                    boolean isDropTarget = Boolean.TRUE.equals(value);
                    props.get(row).setDropTarget(isDropTarget);
                    if (isDropTarget) {
                        for (int i = 0; i < props.size(); i++) {
                            if (i != row) {
                                props.get(i).setDropTarget(false);
                                fireTableCellUpdated(i, DROP_COL);
                            }
                        }
                    }
            }
        }

        public String getColumnName(int column) {
            switch (column) {
                case NAME_COL:
                    return BundleUtil.i18n("words.name");
                case TYPE_COL:
                    return BundleUtil.i18n("words.type");
                case DESC_COL:
                    return BundleUtil.i18n("words.description");
                case DROP_COL:
                    return "Drop Target";
                default:
                    return "BAD COLUMN";
            }
        }
    }

    /**
     * Ends any edit before the caller reads the lists: it tries to commit each active editor and
     * cancels when the commit is refused. The new-row marker is cleared first, so this cancel does
     * not delete a freshly added row.
     */
    public void stop() {
        
        lastNewRow = -1;

        while (table.isEditing()) {
            if (!table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }

    }

    /**
     * Gives keyboard focus to the shared name editor when the panel is shown.
     */
    public void focus() {
        if (nameTF != null) {
            nameTF.requestFocusInWindow();
        }
    }

    /**
     * Protected so a subclass can supply a different creator for the proxies the model builds.
     */
    protected DPDCreator getCreator() {
        return this;
    }

    /**
     * Creates a dynamic property descriptor with the given drop target flag.
     */

    public DynamicPropertyDescriptor create(String name, String desc, Class type, Object value, boolean dropTarget) {
        // The drop flag is set after construction because the descriptor constructor used here
        // takes only name, description, type and value.
        DynamicPropertyDescriptor dpd = new DynamicPropertyDescriptor(name, desc, type, value);
        dpd.setDropTarget(dropTarget);
        return dpd;
    }

    /**
     * Returns the model's own list rather than a copy, so it reflects every later edit.
     */
    public List<DPDProxy> getNewPropertyList() {
        return tableModel.getProps();
    }

    public HashSet<DPDProxy> getRemovedPropertySet(){
        return tableModel.getRemovedProps();
    }

    public ArrayList<PropertyAdapterConfig> getRemovedPropertyAdapterList(){
        return tableModel.getRemovedPropertyAdapterList();
    }

    /**
     * Cancels any edit, then on a later event asks for confirmation and removes the selected rows.
     */
    private Action deleteAction = new BaseAction(
            "Actions.Delete",
            JideToolbarButton.DELETE_ICON) {

        public void actionPerformed(ActionEvent e) {
            if (table.isEditing()) {
                table.getCellEditor().cancelCellEditing();
            }

            // Deferred so the cancel, which may itself schedule removal of a new row, is handled
            // before the selection is read.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    int[] selRows = table.getSelectedRows();
                    if (selRows.length <= 0)
                        return;

                    // Closing the dialog gives null, which is treated like "no".
                    Boolean delete = (Boolean) ErrorUtil.showConfirm(CustomPropertyEditPanel.this, "Are you sure you want to delete these custom properties?", "Confirm Delete");
                    if (delete == null || !delete)
                        return;

                    tableModel.removeProperties(selRows);
                }
            });

        }
    };

    /**
     * Appends a row with an empty name and the first class option with that class's initial value,
     * selects it and opens its name for editing.
     */
    private Action addAction = new BaseAction(
            "Actions.Add",
            JideToolbarButton.ADD_ICON) {

        public void actionPerformed(ActionEvent e) {
            // The row count before adding is the new row's index, and is kept as the marker that
            // lets a cancelled name edit delete the row.
            lastNewRow = tableModel.getRowCount();
            tableModel.addProperty("", "", classOpts[0], TypeUtilities.getInitValueForClass(classOpts[0]));

            // Selection and editing both wait for later events, after the table has processed the
            // data-changed event from the add.
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    table.getSelectionModel().setSelectionInterval(lastNewRow, lastNewRow);
                }
            });

            // The two-argument form always starts editing, whatever row is selected by then.
            EventQueue.invokeLater(new StartEditing(lastNewRow, 0));


        }
    };

    /**
     * Inner class which will focus on a specific cell, but ONLY IF a specific row is selected. This way you won't accidentally move
     * focus if you select a new row.
     */

    private class StartEditing implements Runnable {

        /**
         * ifRowIs of -1 means no selection check.
         */
        int row, col, ifRowIs;

        public StartEditing(int row, int col) {
            this(row, col, -1);
        }

        public StartEditing(int row, int col, int ifRowIs) {
            this.row = row;
            this.col = col;
            this.ifRowIs = ifRowIs;
        }

        /**
         * Starts editing the cell and moves focus into its editor, so the user can type at once.
         */
        public void run() {
            if (ifRowIs == -1 || table.getSelectedRow() == ifRowIs) {
                table.editCellAt(row, col);

                JComponent comp = (JComponent) table.getEditorComponent();
                if (comp != null) {
                    comp.requestFocusInWindow();
                }
            }

        }
    }

    /**
     * Bound to Escape on the table and on the name field; it cancels the active editor, which for
     * a new row also deletes it.
     */
    Action doCancel = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            // Column -1 means nothing is being edited; the editor is fetched using row 0 since,
            // with no row-specific override, the editor depends on the column.
            if (table.getEditingColumn() != -1) {
                table.getCellEditor(0, table.getEditingColumn()).cancelCellEditing();
            }
        }
    };

    /**
     * One binding to undo after a property is removed: the adapter, the component it writes to,
     * and the property name on that component.
     */
    public class PropertyAdapterConfig {
        private String propertyName;
        private PropertyAdapter propertyAdapter;
        private Component component;
        public PropertyAdapterConfig( String propertyName, PropertyAdapter propertyAdapter, Component component ){
            this.propertyAdapter = propertyAdapter;
            this.propertyName = propertyName;
            this.component = component;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public PropertyAdapter getPropertyAdapter() {
            return propertyAdapter;
        }

        public Component getComponent() {
            return component;
        }
    }
}

/*
 * Shows a browsable tree of datasources, their tables and each table's columns, with a vertical
 * toolbar to refresh the tree, mark key columns and cycle a column's sort order. The root is built
 * synchronously from the datasource RPC listing. A datasource node fetches its table names on a
 * background thread the first time the tree asks for its children, and shows a placeholder until
 * then. A table node fetches column metadata and a row count synchronously on first access.
 * Selection changes fire a "tree.changed" property change and refresh the toolbar actions.
 * setSelection restores a saved selection, or parks it in pendingSelection while tables load so
 * setTables can replay it on the event thread.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.SearchUtility;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A reusable component to browse a database.
 */
public class DBBrowseTree extends JPanel implements TreeSelectionListener {
    /**
     * Fired with old value 0 and new value 1, so the values always differ and the property change
     * is never suppressed as a no-op.
     */
    public static final String TREE_CHANGE_PROPERTY = "tree.changed";
    /**
     * Label for the extra first entry that stands for the project's default datasource; that entry
     * reports an empty name from getDsn.
     */
    private static final String DEFAULT_DSN = "[ Project Default ]";

    private static final VectorIcon KEY = VectorIcons.get("key");
    /**
     * DELETE and KEY_DELETE appear only on the toolbar buttons, to show that the next click
     * removes the column's sort or key mark.
     */
    private static final VectorIcon DELETE = VectorIcons.get("disabled");
    private static final VectorIcon SORT_DESCENDING = VectorIcons.get("sort-descending");
    private static final VectorIcon KEY_DELETE = VectorIcons.get("key-disabled");
    private static final VectorIcon SORT_ASCENDING = VectorIcons.get("sort-ascending");

    protected Component parent;

    /**
     * The vertical toolbar built in initComponents; setUseKeyAndOrder hides all of it, including
     * the refresh button.
     */
    JComponent buttonPanel;
    /**
     * Copied into each TableNode when a datasource's table list loads, so a change only affects
     * datasources whose tables load afterward.
     */
    boolean useKeyAndOrder = true;
    private transient Action refreshAction;
    private transient Action keyAction;
    private transient Action orderAction;
    DBBrowseTable table;

    private static Logger log = Logger.getLogger(DBBrowseTree.class);

    /**
     * Read only in initComponents to decide whether the order button is added; setting it after
     * construction adds or removes nothing.
     */
    boolean allowOrder = true;

    /**
     * Shared placeholder root with no children: the model's root before the first load and the
     * fallback when listing datasources fails. Its project name is never set.
     */
    private static final DSNRootNode emptyRootNode = new DSNRootNode(new ArrayList<>(0));
    /**
     * Current root, kept in step with the model's root by refreshTreeModel; setSelection searches
     * its children.
     */
    transient DSNRootNode rootNode;
    DefaultTreeModel treeModel;
    JTree tree;
    LinkedList<String> keyColumns;

    /**
     * Holds at most one request; a newer setSelection made while tables load replaces an older
     * one. Consumed and cleared on the event thread by DSNTreeNode.setTables.
     */
    private transient PendingSelection pendingSelection = null;

    /**
     * Static, so it is shared by every DBBrowseTree. It guards datasource node modes and the
     * placeholder list. setSelection also holds it while it checks for loading and stores the
     * pending request, so the replay in setTables cannot run before the request is stored.
     */
    final static Object checkTableLock = new Object();
    transient DesignerContext context;

    /**
     * initActions must run before initComponents because the toolbar buttons and popup wrap the
     * actions. Construction already lists datasources over RPC through refreshTreeModel.
     */
    public DBBrowseTree(Component parent, DesignerContext context, boolean allowOrder, DBBrowseTable table) {
        this.parent = parent;
        this.context = context;
        this.table = table;
        this.allowOrder = allowOrder;
        initActions();
        initComponents();
        keyColumns = new LinkedList<>();
    }

    /**
     * Both toggle actions start disabled; valueChanged enables them only while exactly one column
     * row is selected.
     */
    protected void initActions() {
        refreshAction = BaseAction.create("Actions.Refresh", VectorIcons.get("refresh"), this::refreshTreeModel);

        keyAction = new AbstractAction("Toggle Key", VectorIcons.get("key")) {
            public void actionPerformed(ActionEvent e) {
                doToggleKey();
            }
        };
        keyAction.putValue(Action.SHORT_DESCRIPTION, "Use column as key column");
        keyAction.setEnabled(false);

        orderAction = new AbstractAction("Order Toggle", SORT_ASCENDING) {
            public void actionPerformed(ActionEvent e) {
                doToggleOrder();
            }
        };
        orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort results with this column");
        orderAction.setEnabled(false);
    }

    protected void initComponents() {
        // The model must exist before refreshTreeModel, which hands it to every datasource node
        // and then swaps in the real root.
        treeModel = new DefaultTreeModel(emptyRootNode);
        refreshTreeModel();

        tree = new JTree(treeModel);
        tree.setEditable(false);
        // The "ROOT" node is hidden, so the datasource entries are the top rows; showing root
        // handles gives them expand toggles.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Discontiguous selection allows several columns to be picked at once; the getters return
        // null when the chosen rows do not share one parent.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.getSelectionModel().addTreeSelectionListener(this);
        tree.setCellRenderer(new TreeRenderer());

        final JPopupMenu refreshPopup = new JPopupMenu();
        refreshPopup.add(refreshAction);

        // Some platforms report the popup trigger on press and others on release. The flag is
        // reset on each press and ORed on release, so either one opens the refresh menu.
        tree.addMouseListener(new MouseAdapter() {
            boolean popup = false;

            public void mousePressed(MouseEvent e) {
                popup = e.isPopupTrigger();
            }

            public void mouseReleased(MouseEvent e) {
                popup |= e.isPopupTrigger();
                if (popup)
                    refreshPopup.show(DBBrowseTree.this.tree, e.getX(), e.getY());
            }
        });

        JButton refreshButton = CommonUI.createAccessoryButton(refreshAction);
        JButton keyToggle = CommonUI.createAccessoryButton(keyAction);
        JButton orderToggle = CommonUI.createAccessoryButton(orderAction);

        JToolBar tbar = new JToolBar(SwingConstants.VERTICAL);
        tbar.setFloatable(false);
        tbar.setRollover(true);
        tbar.add(refreshButton);
        tbar.add(keyToggle);
        // Without this button orderAction is still enabled and relabelled by valueChanged, but the
        // user cannot invoke it.
        if (allowOrder)
            tbar.add(orderToggle);

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        SearchUtility.install(tree, treePanel, false);

        setLayout(new BorderLayout());
        add(treePanel, BorderLayout.CENTER);
        add(tbar, BorderLayout.EAST);
        buttonPanel = tbar;
    }

    public void setRenderer(TreeCellRenderer renderer) {
        tree.setCellRenderer(renderer);
    }

    /**
     * Hides the whole toolbar and records the flag that later table loads pass to TableNode.
     * Columns already loaded keep their key marks.
     */
    public void setUseKeyAndOrder(boolean b) {
        buttonPanel.setVisible(b);
        useKeyAndOrder = b;
    }

    ////////////////////////////////////////////////////////////
    //  Begin action-related methods
    ////////////////////////////////////////////////////////////

    protected void doToggleKey() {
        // Acts only on exactly one selected column. nodeChanged repaints the row so the renderer
        // shows or drops the key icon. The tooltip and icon are then set to describe what the next
        // click will do.
        final TreePath[] paths = tree.getSelectionPaths();

        if (paths != null && paths.length == 1 && paths[0].getLastPathComponent() instanceof ColumnNode) {
            ColumnNode node = (ColumnNode) paths[0].getLastPathComponent();
            node.setKey(!node.isKey());
            treeModel.nodeChanged(node);
            fireTreeChanged();

            if (!node.isKey()) {
                keyAction.putValue(Action.SHORT_DESCRIPTION, "Use column as key column");
                keyAction.putValue(Action.SMALL_ICON, KEY);
            } else {
                keyAction.putValue(Action.SHORT_DESCRIPTION, "Don't use column as key column");
                keyAction.putValue(Action.SMALL_ICON, KEY_DELETE);
            }
        }
    }

    /**
     * Cycles NONE to ASC to DESC and back to NONE. The toolbar tooltip and icon describe the next
     * step. For example, a column at NONE goes to ASC and the button then offers "Sort
     * descending".
     */
    protected void doToggleOrder() {
        final TreePath[] paths = tree.getSelectionPaths();

        if (paths != null && paths.length == 1 && paths[0].getLastPathComponent() instanceof ColumnNode) {
            ColumnNode node = (ColumnNode) paths[0].getLastPathComponent();
            ColumnNode.Sort sort = node.getSortOrder();

            switch (sort) {
                case ASC:
                    node.setSortOrder(ColumnNode.Sort.DESC);
                    orderAction.putValue(Action.SHORT_DESCRIPTION, "Don't sort with this column");
                    orderAction.putValue(Action.SMALL_ICON, DELETE);
                    break;

                case DESC:
                    node.setSortOrder(ColumnNode.Sort.NONE);
                    orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort ascending with this column");
                    orderAction.putValue(Action.SMALL_ICON, SORT_ASCENDING);
                    break;

                default:
                    node.setSortOrder(ColumnNode.Sort.ASC);
                    orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort descending with this column");
                    orderAction.putValue(Action.SMALL_ICON, SORT_DESCENDING);
                    break;
            }
            treeModel.nodeChanged(node);
            fireTreeChanged();
        }
    }
    ////////////////////////////////////////////////////////////
    //  End action-related methods
    ////////////////////////////////////////////////////////////

    protected boolean pathsAreSiblings(TreePath[] paths) {
        // Parents are compared by identity against the first path's parent. A single path counts
        // as siblings, and null or empty input gives false. Every selectable row is at least two
        // levels deep because the root is hidden, so getParentPath is never null here.
        if (paths == null || paths.length == 0) return false;
        Object path = paths[0].getParentPath().getLastPathComponent();

        for (int i = 1; i < paths.length; i++) {
            if (paths[i].getParentPath().getLastPathComponent() != path)
                return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////
    //  Begin methods to get selected values
    ////////////////////////////////////////////////////////////
    public String getSelectedDSN() {
        // A selection qualifies when it is one or more columns of one table, or exactly one table
        // row. Component 0 of the path is the hidden root, so component 1 is the datasource node.
        // Selecting a datasource row, several tables or a placeholder row gives null.
        final TreePath[] paths = tree.getSelectionPaths();

        if (pathsAreSiblings(paths)) {
            if (paths[0].getLastPathComponent() instanceof ColumnNode ||
                    paths[0].getLastPathComponent() instanceof TableNode && paths.length == 1)
                return ((DSNTreeNode) paths[0].getPathComponent(1)).getDsn();
            else
                return null;
        } else {
            return null;
        }
    }

    /**
     * Same qualifying rule as getSelectedDSN; returns the vendor of the datasource at path
     * component 1.
     */
    public DatabaseVendor getSelectedDSNType() {
        final TreePath[] paths = tree.getSelectionPaths();

        if (pathsAreSiblings(paths)) {
            if (paths[0].getLastPathComponent() instanceof ColumnNode ||
                    paths[0].getLastPathComponent() instanceof TableNode && paths.length == 1)
                return ((DSNTreeNode) paths[0].getPathComponent(1)).getType();
            else
                return null;
        } else {
            return null;
        }
    }

    /**
     * Under the same rule, path component 2 is the table node, whether the last component is that
     * table or one of its columns.
     */
    protected TableNode getSelectedTableNode() {
        final TreePath[] paths = tree.getSelectionPaths();

        if (pathsAreSiblings(paths)) {
            if (paths[0].getLastPathComponent() instanceof ColumnNode ||
                    paths[0].getLastPathComponent() instanceof TableNode && paths.length == 1) {
                return (TableNode) paths[0].getPathComponent(2);
            }
        }
        return null;
    }

    public String getSelectedTableName() {
        TableNode tableNode = getSelectedTableNode();
        return tableNode != null ? tableNode.tableName : null;
    }

    /**
     * One name per selected path, in the order the tree returns the paths. Null unless every
     * selected row is a column of the same table.
     */
    public String[] getSelectedColumns() {
        final TreePath[] paths = tree.getSelectionPaths();

        if (pathsAreSiblings(paths)) {
            if (paths[0].getLastPathComponent() instanceof ColumnNode) {
                String[] columnNames = new String[paths.length];

                for (int i = 0; i < paths.length; i++) {
                    columnNames[i] = ((ColumnNode) paths[i].getLastPathComponent()).getColumnName();
                }

                return columnNames;
            }
        }
        return null;
    }

    public ColumnNode[] getSelectedColumnNodes() {
        final TreePath[] paths = tree.getSelectionPaths();

        if (pathsAreSiblings(paths)) {
            if (paths[0].getLastPathComponent() instanceof ColumnNode) {
                ColumnNode[] columns = new ColumnNode[paths.length];

                for (int i = 0; i < paths.length; i++) {
                    columns[i] = (ColumnNode) paths[i].getLastPathComponent();
                }

                return columns;
            }
        }
        return null;
    }

    /**
     * Reads the key flags of every column of the table behind the selection, not only the selected
     * columns. Null when no single table is identified or its columns failed to load.
     */
    public String[] getKeyColumns() {
        TableNode node = getSelectedTableNode();
        return node == null ? null : node.getKeyColumns();
    }

    /**
     * Descending columns carry a "^" prefix; see TableNode.getOrderColumns.
     */
    public String[] getOrderColumns() {
        TableNode node = getSelectedTableNode();
        return node == null ? null : node.getOrderColumns();
    }

    ////////////////////////////////////////////////////////////
    //  End methods to get selected values
    ////////////////////////////////////////////////////////////

    protected void fireTreeChanged() {
        firePropertyChange(TREE_CHANGE_PROPERTY, 0, 1);
    }

    public void clearSelection() {
        tree.clearSelection();
    }

    /**
     * The toolbar buttons are not disabled here; their actions follow the selection.
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        tree.setEnabled(b);
    }

    ////////////////////////////////////////////////////////////
    //  Implements TreeSelectionListener.valueChanged.
    ////////////////////////////////////////////////////////////

    public void valueChanged(TreeSelectionEvent e) {
        // The change event fires on every selection change, even when no column is involved.
        fireTreeChanged();
        TreePath[] paths = tree.getSelectionPaths();

        boolean validSel = paths != null && paths.length == 1 && (paths[0].getLastPathComponent() instanceof ColumnNode);

        keyAction.setEnabled(validSel);
        orderAction.setEnabled(validSel);

        // Resetting to the defaults first keeps a previous column's tooltip and icon from sticking
        // when the selection moves or becomes invalid.
        keyAction.putValue(Action.SHORT_DESCRIPTION, "Use column as key column");
        keyAction.putValue(Action.SMALL_ICON, KEY);
        orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort ascending with this column");
        orderAction.putValue(Action.SMALL_ICON, SORT_ASCENDING);

        if (validSel) {
            ColumnNode node = (ColumnNode) paths[0].getLastPathComponent();

            if (node.isKey()) {
                keyAction.putValue(Action.SHORT_DESCRIPTION, "Don't use column as key column");
                keyAction.putValue(Action.SMALL_ICON, KEY_DELETE);
            }

            ColumnNode.Sort sort = node.getSortOrder();

            // Labels describe the next click. An ASC column offers "Sort descending", a DESC
            // column offers removal with the DELETE icon, and NONE offers ascending.
            switch (sort) {
                case ASC:
                    orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort descending with this column");
                    orderAction.putValue(Action.SMALL_ICON, SORT_DESCENDING);
                    break;

                case DESC:
                    orderAction.putValue(Action.SHORT_DESCRIPTION, "Don't sort with this column");
                    orderAction.putValue(Action.SMALL_ICON, DELETE);
                    break;

                default:
                    orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort ascending with this column");
                    orderAction.putValue(Action.SMALL_ICON, SORT_ASCENDING);
                    break;
            }
        }
    }


    /**
     * Rebuilding repeats the datasource RPC and discards all loaded tables, columns and key or
     * order marks.
     */
    public void displayed() {
        // The tree is rebuilt only when the loaded root does not belong to the current project name.
        if (rootNode == null || !StringUtils.equals(rootNode.getProjectName(), context.getProject().getName())) {
            refreshTreeModel();
        }
    }

    /**
     * Set the tree selection based on the specified dsn, table and column.
     *
     * @param dbName       db name
     * @param strTable     name of table
     * @param keyCols      the table's key columns
     * @param keyValues    the table's key values ( string encoded )
     * @param selectedCols the table's selected columns
     * @param orderCols    the table's order columns
     */
    public void setSelection(String dbName,
                             String strTable, String[] keyCols, String[] keyValues,
                             String[] selectedCols,
                             String[] orderCols) {
        // Detaching the listener keeps this programmatic selection from firing tree-change events
        // or resetting the toolbar actions. The finally block reattaches it even on the early
        // return for a pending selection.
        tree.getSelectionModel().removeTreeSelectionListener(this);

        try {
            TreeNode root = rootNode;
            DSNTreeNode dsn = null;
            TableNode tableNode = null;

            // A null name becomes the name the default entry reports from getDsn, so it matches
            // that entry.
            if (dbName == null)
                dbName = "";

            // Takes the first entry whose getDsn equals the name. A named request skips the
            // default entry, because that entry's getDsn does not report the datasource's name.
            for (int i = 0; i < root.getChildCount(); i++) {
                if (((DSNTreeNode) root.getChildAt(i)).getDsn().equals(dbName)) {
                    dsn = (DSNTreeNode) root.getChildAt(i);
                    break;
                }
            }

            if (dsn != null) {
                synchronized (checkTableLock) {
                    // starts loading the tables if they haven't been loaded yet
                    dsn.getChildCount();

                    // Tables are still loading: the whole request is stored and replayed by
                    // setTables once the list arrives.
                    if (dsn.isLoading()) {
                        PendingSelection ps = new PendingSelection();
                        ps.dsnName = dbName;
                        ps.tableName = strTable;
                        ps.keyCols = keyCols;
                        ps.keyVals = keyValues;
                        ps.selectedCols = selectedCols;
                        ps.orderCols = orderCols;
                        pendingSelection = ps;
                        return;
                    }
                }

                // If listing failed, the only child is the error placeholder, so no table matches
                // and the warning below is shown.
                for (int i = 0; i < dsn.getChildCount(); i++) {

                    TreeNode node = dsn.getChildAt(i);

                    // Exact, case-sensitive match on the table name.
                    if (node instanceof TableNode && ((TableNode) node).tableName.equals(strTable)) {
                        tableNode = (TableNode) dsn.getChildAt(i);
                        break;
                    }
                }
            }

            if (dsn != null && tableNode != null) {
                // May load the columns synchronously here on the event thread, with a metadata RPC
                // and a COUNT query, if the table was never expanded.
                tableNode.setKeysAndOrders(keyCols, orderCols);

                // Indices 0 to n-1 for every child, so each column row is repainted with its new
                // key or sort marks.
                int[] allChildren = new int[tableNode.getChildCount()];

                for (int i = 0; i < allChildren.length; i++)
                    allChildren[i] = i;

                // tell the treeModel that the information changed so that the renderers will update.
                treeModel.nodesChanged(tableNode, allChildren);

                // With no columns requested, the table row itself is selected. Otherwise every
                // requested name found is selected, and unknown names are dropped by
                // getColumnNodes.
                if (selectedCols == null || selectedCols.length == 0) {
                    TreePath newPath = new TreePath(new TreeNode[]{root, dsn, tableNode});
                    tree.setSelectionPath(newPath);
                    tree.scrollPathToVisible(newPath);
                } else {
                    TreeNode[] columnNodes = tableNode.getColumnNodes(selectedCols);
                    TreePath[] newPaths = new TreePath[columnNodes.length];
                    for (int c = 0; c < columnNodes.length; c++) {
                        newPaths[c] = new TreePath(new TreeNode[]{root, dsn, tableNode, columnNodes[c]});
                    }
                    tree.setSelectionPaths(newPaths);
                    // Scrolls to the table row, not to the individual columns.
                    tree.scrollPathToVisible(new TreePath(new TreeNode[]{root, dsn, tableNode}));
                }

                // Hands the same request, plus the datasource's vendor, to the companion table
                // view. The argument order differs from this method's: the selected columns come
                // before the key columns.
                table.setSelection(dbName, dsn.getType(), strTable, selectedCols, keyCols, keyValues);
            } else {
                if (tableNode != null)
                    table.setSelection(null, null, null, null, null, null);

                // Reached when either the datasource or the table name was not found.
                ErrorUtil.showWarning("Unable to find table '" + strTable + "' under datasource '" + dbName + "'", "Error");
            }
        } finally {
            tree.getSelectionModel().addTreeSelectionListener(this);
        }
    }

    // build the dsn root node
    protected DSNRootNode createRootNode(final DefaultTreeModel treeModel) {
        // Children are the default datasource first as an extra entry, then every listed
        // datasource, the default included. For example, with datasources A and B and default B,
        // the rows are "[ Project Default ]", A, B. If no name matches the default, no extra entry
        // appears. The list capacity allows for that one extra entry.
        DSNRootNode result;

        try {
            List<DatasourceRpc.DatasourceMetaInfo> dsns = PlatformRpcInstances.DATASOURCE_RPC.getDatasources();
            final List<DSNTreeNode> nodeList = new ArrayList<>(dsns.size() + 1);
            result = new DSNRootNode(nodeList);
            // Stored so displayed() can tell when the designer has switched to another project.
            result.setProjectName(context.getProject().getName());

            for (DatasourceRpc.DatasourceMetaInfo dsnInfo : dsns) {
                if (dsnInfo.name().equals(context.getDefaultDatasourceName())) {
                    nodeList.add(new DSNTreeNode(result, dsnInfo, treeModel, true));
                    break;
                }
            }

            for (DatasourceRpc.DatasourceMetaInfo dsnInfo : dsns) {
                nodeList.add(new DSNTreeNode(result, dsnInfo, treeModel));
            }
        } catch (Exception ex) {
            // On failure the error is shown and the shared empty root is used, with no project
            // name recorded.
            ErrorUtil.showError(ex);
            result = emptyRootNode;
        }

        return result;
    }

    /**
     * The Refresh action -- refresh the treeModel.
     */
    public void refreshTreeModel() {
        // Creates all new nodes, so every loaded table, column and key or sort mark is lost.
        // setRoot makes the model notify the tree of the new structure.
        rootNode = createRootNode(treeModel);
        treeModel.setRoot(rootNode);
    }

    ////////////////////////////////////////////////////////////
    //  Begin tree node classes
    ////////////////////////////////////////////////////////////

    /**
     * Column tree node
     */
    public static class ColumnNode implements TreeNode, Comparable<ColumnNode> {
        /**
         * pk comes from the metadata and only drives sorting and bold text. key is the
         * user-editable key mark, which may start out true for primary keys.
         */
        private TreeNode parent;
        String columnName;
        String dbType;
        int dbTypeCode;
        Integer dbSize;
        boolean pk;
        boolean key;

        /**
         * NONE is the starting order; the toolbar cycles ASC, DESC, NONE.
         */
        enum Sort {ASC, DESC, NONE}

        Sort sort = Sort.NONE;

        ColumnNode(TreeNode parent, String columnName, String dbType, Integer dbSize, int dbTypeCode, boolean pk, boolean key) {
            this.parent = parent;
            this.columnName = columnName;
            this.dbType = dbType;
            this.dbSize = dbSize;
            this.dbTypeCode = dbTypeCode;
            this.pk = pk;
            this.key = key;
        }

        public int getChildCount() {
            return 0;
        }

        public boolean getAllowsChildren() {
            return false;
        }

        public boolean isLeaf() {
            return true;
        }

        public Enumeration children() {
            return null;
        }

        public TreeNode getParent() {
            return parent;
        }

        public TreeNode getChildAt(int childIndex) {
            return null;
        }

        public int getIndex(TreeNode node) {
            return 0;
        }

        /**
         * Builds an HTML label: the name in blue, bold for primary keys, then the type name in
         * green italics, e.g. "id (int4)".
         */
        public String toString() {
            return "<HTML><font color=blue>" + (pk ? "<B>" : "") + columnName + (pk ? "</b>" : "") + "</font>" +
                    "<i>&nbsp;<font color=green>(" + dbType + ")</font></i>";
        }

        public boolean isKey() {
            return key;
        }

        public void setKey(boolean key) {
            this.key = key;
        }

        public Sort getSortOrder() {
            return sort;
        }

        public void setSortOrder(Sort order) {
            sort = order;
        }

        /**
         * Primary-key columns sort first, then by name ignoring case. For example, pk "id" with
         * "name" and "Age" orders as id, Age, name.
         */
        public int compareTo(ColumnNode that) {
            if (pk == that.pk)
                return this.columnName.compareToIgnoreCase(that.columnName);
            else if (pk && !that.pk)
                return -1;
            else
                return 1;
        }

        public String getColumnName() {
            return columnName;
        }

        public Integer getDbSize() {
            return dbSize;
        }

        public String getDbType() {
            return dbType;
        }

        public int getDbTypeCode() {
            return dbTypeCode;
        }

        public boolean isPrimaryKey() {
            return pk;
        }

    }

    /**
     * Table tree node
     */
    static class TableNode implements TreeNode {
        /**
         * There is no loading mode because columns load synchronously on the calling thread. A
         * node leaves MODE_NEW exactly once, to loaded or error, and is never retried; a refresh
         * creates new nodes instead.
         */
        private static final int MODE_NEW = 0;
        private static final int MODE_LOADED = 2;
        private static final int MODE_ERROR = 3;
        private DSNTreeNode parent;
        String tableName;
        DefaultTreeModel treeModel;
        private int mode = MODE_NEW;
        private boolean useKeyAndOrder;
        private List<TreeNode> metaNodeList;
        private List<ColumnNode> columns;
        /**
         * Stays -1 unless the COUNT query returns a single numeric cell.
         */
        private int tableSize = -1;

        public TableNode(DSNTreeNode parent, String tableName, DefaultTreeModel treeModel, boolean useKeyAndOrder) {
            this.parent = parent;
            this.tableName = tableName;
            this.treeModel = treeModel;
            this.useKeyAndOrder = useKeyAndOrder;
        }

        /**
         * Runs two RPCs on whatever thread first touches the node, usually the event thread while
         * the tree expands it. Both sit in one try, so a failing count query also puts the node
         * into error mode even when the column listing succeeded.
         */
        private void checkColumns() {
            if (mode == MODE_NEW) {
                try {
                    List<DatasourceRpc.ColumnMetaInfo> ds = PlatformRpcInstances.DATASOURCE_RPC.listColumns(parent.getDsn(), tableName);

                    Dataset size = PlatformRpcInstances.QUERY_RPC.query(
                            "SELECT COUNT(*) FROM " + tableName,
                            parent.getDsn());

                    // The count is accepted only as exactly one column and one row of a numeric
                    // type; any other shape leaves tableSize at -1.
                    if (size.getColumnCount() == 1 && TypeUtilities.isProperNumber(size.getColumnType(0)) && size.getRowCount() == 1) {
                        tableSize = (Integer) TypeUtilities.coerce(size.getValueAt(0, 0), Integer.class);
                    }

                    // Columns are ordered by compareTo. The key mark starts true only for
                    // primary-key columns when key and order are in use and the table has more
                    // than one row. For example, with 1 row, 0 rows or an unknown count of -1, no
                    // column starts as key.
                    columns = ds.stream()
                            .map(metadata -> new ColumnNode(this,
                                    metadata.columnName(),
                                    metadata.typeName(),
                                    metadata.columnSize(),
                                    metadata.dataType(),
                                    metadata.primaryKey(),
                                    useKeyAndOrder && metadata.primaryKey() && tableSize > 1))
                            .sorted()
                            .collect(Collectors.toCollection(ArrayList::new));

                    mode = MODE_LOADED;
                } catch (Exception ex) {
                    log.warn("Error listing columns.", ex);
                    mode = MODE_ERROR;
                    // The placeholder list is built only on error. After checkColumns the mode is
                    // never NEW, so "not loaded" always means this error node is at index 0.
                    metaNodeList = new ArrayList<>(1);
                    metaNodeList.add(new MetaNode(this, MetaNode.Type.ERROR, "Error listing columns"));
                }
            }
        }

        /**
         * Reports 1 in error mode, for the placeholder row.
         */
        public int getChildCount() {
            checkColumns();

            if (mode != MODE_LOADED) {
                return 1;
            } else {
                return columns.size();
            }
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }

        public Enumeration children() {
            return Collections.enumeration(columns);
        }

        public TreeNode getParent() {
            return parent;
        }

        public TreeNode getChildAt(int childIndex) {
            checkColumns();

            if (mode != MODE_LOADED)
                return metaNodeList.get(0);
            else
                return columns.get(childIndex);
        }

        /**
         * Returns -1 when the node is not one of the loaded columns.
         */
        public int getIndex(TreeNode node) {
            checkColumns();

            if (mode != MODE_LOADED) {
                return 0;
            } else {
                return columns.indexOf(node);
            }
        }

        /**
         * Returns nodes in the order of columnNames; names with no exact, case-sensitive match are
         * dropped, so the result may be shorter than the input. Columns that could not be loaded
         * give an empty result.
         */
        public TreeNode[] getColumnNodes(String[] columnNames) {
            checkColumns();

            if (mode != MODE_LOADED)
                return new TreeNode[0];

            List<TreeNode> cols = new ArrayList<>(columnNames.length);

            // For each requested name, the first column with an equal name wins, and the result
            // keeps the order of the requested names.
            for (String name : columnNames) {
                for (ColumnNode colNode : columns) {
                    if (colNode.columnName.equals(name)) {
                        cols.add(colNode);
                        break;
                    }
                }
            }

            return cols.toArray(new TreeNode[cols.size()]);
        }

        /**
         * Names come in sorted column order, primary keys first, not in the order they were
         * marked. Gives an empty array when nothing is marked, and null if the columns failed to
         * load.
         */
        public String[] getKeyColumns() {
            checkColumns();

            if (mode == MODE_LOADED) {
                List<String> keys = new ArrayList<>();
                for (ColumnNode colNode : columns) {
                    if (colNode.isKey())
                        keys.add(colNode.columnName);
                }
                return keys.toArray(new String[keys.size()]);
            } else {
                return null;
            }
        }

        /**
         * Keeps the column sort order and writes "^" before descending names. For example, id at
         * ASC and name at DESC give ["id", "^name"].
         */
        public String[] getOrderColumns() {
            checkColumns();

            if (mode == MODE_LOADED) {
                List<String> order = new ArrayList<>();

                for (ColumnNode colNode : columns) {
                    if (colNode.getSortOrder() == ColumnNode.Sort.ASC)
                        order.add(colNode.columnName);
                    else if (colNode.getSortOrder() == ColumnNode.Sort.DESC) {
                        order.add("^" + colNode.columnName);
                    }
                }

                return order.toArray(new String[order.size()]);
            } else {
                return null;
            }
        }

        /**
         * Clears every mark first, so null or empty arrays clear all keys and orders. Names match
         * case-sensitively, and a "^" prefix means descending. For example, ["^date", "id"] sets
         * date to DESC and id to ASC, and getOrderColumns later returns them in column order.
         * Nothing changes if the columns failed to load.
         */
        public void setKeysAndOrders(String[] keys, String[] orders) {
            checkColumns();

            if (mode == MODE_LOADED) {
                for (ColumnNode node : columns) {
                    node.setKey(false);
                    node.setSortOrder(ColumnNode.Sort.NONE);
                }

                for (ColumnNode node : columns) {
                    if (in(node.columnName, keys)) {
                        node.setKey(true);
                    }

                    // When a column appears more than once in orders, the last occurrence decides
                    // its direction.
                    if (orders != null) {
                        for (int i = 0; i < orders.length; i++) {
                            String check = orders[i];
                            boolean desc = false;

                            if (check.startsWith("^")) {
                                desc = true;
                                check = check.substring(1);
                            }

                            if (check.equals(node.columnName)) {
                                node.setSortOrder(desc ? ColumnNode.Sort.DESC : ColumnNode.Sort.ASC);
                            }
                        }
                    }
                }

            }
        }

        /**
         * Linear, case-sensitive membership test; a null array or a null value gives false.
         */
        private boolean in(String value, String[] arr) {
            if (arr == null || value == null) {
                return false;
            } else {
                for (int i = 0; i < arr.length; i++) {
                    if (value.equals(arr[i]))
                        return true;
                }
            }
            return false;
        }

        public String toString() {
            return tableName;
        }

        /**
         * -1 when the row count could not be read.
         */
        public int getTableSize() {
            return tableSize;
        }
    }

    /**
     * DSNRootNode class
     */
    static class DSNRootNode implements TreeNode {
        /**
         * The list reference is stored as is; createRootNode adds the datasource nodes after
         * construction, and they show up as this root's children.
         */
        List<DSNTreeNode> dsns;
        /**
         * Stays empty for the shared empty root, so displayed() sees a mismatch and retries
         * loading.
         */
        String projectName = "";

        public DSNRootNode(List<DSNTreeNode> dsns) {
            setDSNList(dsns);
        }

        void setDSNList(List<DSNTreeNode> dsns) {
            this.dsns = dsns;
        }

        public int getChildCount() {
            return dsns.size();
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }

        public Enumeration children() {
            return Collections.enumeration(dsns);
        }

        public TreeNode getParent() {
            return null;
        }

        public TreeNode getChildAt(int childIndex) {
            return dsns.get(childIndex);
        }

        public int getIndex(TreeNode node) {
            return dsns.indexOf(node);
        }

        public String toString() {
            return "ROOT";
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }
    }

    ////////////////////////////////////////////////////////////
    //  End tree node classes
    ////////////////////////////////////////////////////////////

    private static class PendingSelection {
        /**
         * Mirrors the arguments of setSelection so DSNTreeNode.setTables can replay the call
         * unchanged.
         */
        String tableName;
        String dsnName;
        String[] keyCols;
        String[] keyVals;
        String[] selectedCols;
        String[] orderCols;
    }

    /**
     * An inner, non-static class because it reads the enclosing tree's pendingSelection and
     * useKeyAndOrder and calls its setSelection. Its mode moves from NEW to LOADING on the first
     * child query, then to LOADED or ERROR.
     */
    class DSNTreeNode implements TreeNode {
        private static final int MODE_NEW = 0;
        private static final int MODE_LOADING = 1;
        private static final int MODE_LOADED = 2;
        private static final int MODE_ERROR = 3;

        private List<TreeNode> metaNodeList;
        private DatasourceRpc.DatasourceMetaInfo dsnInfo;
        private TreeNode parent;
        private List<TableNode> tables;
        private boolean defaultDb;
        private DefaultTreeModel treeModel;
        private int mode = MODE_NEW;

        public DSNTreeNode(TreeNode parent, DatasourceRpc.DatasourceMetaInfo info, DefaultTreeModel treeModel) {
            this(parent, info, treeModel, false);
        }

        public DSNTreeNode(TreeNode parent, DatasourceRpc.DatasourceMetaInfo info, DefaultTreeModel treeModel, boolean defaultDb) {
            dsnInfo = info;
            this.parent = parent;
            this.treeModel = treeModel;
            this.defaultDb = defaultDb;
            // Holds the single placeholder row: "Loading..." while fetching, replaced by an error
            // row if listing fails.
            metaNodeList = new ArrayList<>(1);
        }

        /**
         * Starts one worker thread per node on the first call. setTables needs the same lock, so
         * the worker cannot apply its result before this block has added the placeholder and set
         * LOADING.
         */
        private void checkTables() {
            synchronized (checkTableLock) {
                if (mode == MODE_NEW) {
                    final Runnable r = () -> {
                        // tables is assigned only in setTables, so this check only skips a node
                        // that already has its table list.
                        if (tables == null) {
                            try {
                                String[] tnames = PlatformRpcInstances.DATASOURCE_RPC.listTables(dsnInfo.name()).toArray(String[]::new);
                                setTables(tnames);
                            } catch (Exception ex) {
                                ErrorUtil.showError(ex);
                                // A null list switches the node to its error placeholder.
                                setTables(null);
                            }
                        }
                    };

                    new Thread(r).start();

                    metaNodeList.add(new MetaNode(this, MetaNode.Type.LOADING, "Loading..."));
                    mode = MODE_LOADING;
                }
            }
        }

        /**
         * Runs on the worker thread. Every TableNode takes the enclosing tree's current
         * useKeyAndOrder value.
         */
        private void setTables(String[] tnames) {
            synchronized (checkTableLock) {
                if (tnames == null) {
                    metaNodeList.clear();
                    metaNodeList.add(new MetaNode(this, MetaNode.Type.ERROR, "Unable to list tables"));
                    mode = MODE_ERROR;
                } else {
                    tables = new ArrayList<>(tnames.length);
                    for (int i = 0; i < tnames.length; i++) {
                        tables.add(new TableNode(this, tnames[i], treeModel, useKeyAndOrder));
                    }
                    mode = MODE_LOADED;
                }
            }

            // The structure change is queued before the replay, so the tree re-reads the new
            // children before the stored selection is applied to them.
            EventQueue.invokeLater(() -> treeModel.nodeStructureChanged(this));

            EventQueue.invokeLater(() -> {
                // The request replays only on the node whose getDsn equals the stored name. A
                // replay after a failed listing ends in setSelection's "Unable to find table"
                // warning.
                if (pendingSelection != null && pendingSelection.dsnName.equals(getDsn())) {
                    String dsn = pendingSelection.dsnName;
                    String tableName = pendingSelection.tableName;
                    String[] keys = pendingSelection.keyCols;
                    String[] keyVals = pendingSelection.keyVals;
                    String[] sels = pendingSelection.selectedCols;
                    String[] orders = pendingSelection.orderCols;
                    // Cleared before the call; tables are now loaded, so setSelection proceeds
                    // instead of storing a request again.
                    pendingSelection = null;
                    setSelection(dsn, tableName, keys, keyVals, sels, orders);
                }
            });
        }

        public boolean isLoading() {
            synchronized (checkTableLock) {
                return mode == MODE_LOADING;
            }
        }

        /**
         * The extra default entry shows the fixed label instead of the datasource's own name.
         */
        public String toString() {
            if (defaultDb)
                return DEFAULT_DSN;
            else
                return dsnInfo.name();
        }

        /**
         * The first query starts the background load; until it ends, the single placeholder row is
         * counted.
         */
        public int getChildCount() {
            checkTables();

            if (mode != MODE_LOADED) {
                return 1;
            } else {
                return tables.size();
            }
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }

        public Enumeration children() {
            checkTables();

            if (mode != MODE_LOADED)
                return Collections.enumeration(metaNodeList);
            else
                return Collections.enumeration(tables);
        }

        public TreeNode getParent() {
            return parent;
        }

        public TreeNode getChildAt(int childIndex) {
            checkTables();

            if (mode != MODE_LOADED) {
                return metaNodeList.get(0);
            } else {
                return tables.get(childIndex);
            }
        }

        public int getIndex(TreeNode node) {
            checkTables();

            if (mode != MODE_LOADED) {
                return 0;
            } else {
                return tables.indexOf(node);
            }
        }

        /**
         * The default entry reports an empty name, while the listed entry for the same datasource
         * reports its real name. getSelectedDSN therefore differs depending on which entry the
         * user browsed.
         */
        public String getDsn() {
            if (defaultDb) {
                return "";
            } else {
                return dsnInfo.name();
            }
        }

        public DatabaseVendor getType() {
            return dsnInfo.vendor();
        }
    }

    /**
     * A node that displays some sort of message.
     */
    private static class MetaNode implements TreeNode {
        /**
         * Chooses the renderer's icon: a clock while loading and the error status icon on failure.
         */
        enum Type {LOADING, ERROR}

        TreeNode parent;
        Type type;
        String message;

        public MetaNode(TreeNode parent, Type type, String message) {
            this.parent = parent;
            this.type = type;
            this.message = message;
        }

        public int getChildCount() {
            return 0;
        }

        public boolean getAllowsChildren() {
            return false;
        }

        public boolean isLeaf() {
            return true;
        }

        public Enumeration children() {
            return null;
        }

        public TreeNode getParent() {
            return parent;
        }

        public TreeNode getChildAt(int childIndex) {
            return null;
        }

        public int getIndex(TreeNode node) {
            return 0;
        }

        public Type getType() {
            return type;
        }

        public String toString() {
            return message;
        }
    }

    /**
     * The TreeRenderer class
     */
    public static class TreeRenderer extends PanelBasedTreeCellRenderer {

        public TreeRenderer() {
        }

        /**
         * Calls the superclass first, then replaces the text or icon per node type. Column rows
         * get no base icon, then a key icon and at most one sort icon. Unlike the toolbar, these
         * icons show the column's current state rather than its next step, so DESC shows the
         * descending icon here.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof MetaNode) {
                MetaNode metaNode = (MetaNode) value;
                // Placeholder messages are drawn in italics.
                setText("<HTML><I>" + metaNode + "</I>");

                switch (metaNode.getType()) {
                    case LOADING:
                        setIcon(IconUtil.getIcon("clock", IconUtil.S_16));
                        break;

                    case ERROR:
                        setIcon(IgnitionLookAndFeel.StatusIcons.ErrorIcon);
                        break;
                }
            } else if (value instanceof DSNTreeNode) {
                setIcon(VectorIcons.get("database"));
            } else if (value instanceof TableNode) {
                setIcon(VectorIcons.get("table"));
            } else if (value instanceof ColumnNode) {
                setIcon(null);
                ColumnNode node = (ColumnNode) value;

                if (node.isKey()) {
                    addIcon(KEY);
                }

                ColumnNode.Sort sort = node.getSortOrder();

                switch (sort) {
                    case ASC:
                        addIcon(SORT_ASCENDING);
                        break;

                    case DESC:
                        addIcon(SORT_DESCENDING);
                        break;
                }
            }
            return this;
        }
    }
}

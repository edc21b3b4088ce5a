package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
 * This class displays data sources and tables from the gateway in a tree.  It also allows the selection of columns and
 * can display table contents segments also.
 */
public class DBBrowseTree extends JPanel implements TreeSelectionListener {

  public static final String TREE_CHANGE_PROPERTY = "tree.changed";
  private static final String DEFAULT_DSN = "[ Project Default ]";

  /**
   * The component in which dialogs will be centered in
   */
  protected Component parent;

  JComponent buttonPanel;
  boolean useKeyAndOrder = true;

  private transient Action refreshAction;
  private transient Action keyAction;
  private transient Action orderAction;

  DBBrowseTable table;

  private static Logger log = Logger.getLogger(DBBrowseTree.class);
  boolean allowOrder = true;

  // Empty root, used before the datasources are loaded and when they can't be listed
  private static final DSNRootNode emptyRootNode = new DSNRootNode(new ArrayList<>(0));
  transient DSNRootNode rootNode;
  DefaultTreeModel treeModel;
  JTree tree;

  LinkedList<String> keyColumns;  // list of column names that are in the key.
  private transient PendingSelection pendingSelection = null;
  /**
   * Shared by every tree instance; it guards the DSN node load state and the pending-selection
   * handoff.
   */
  static final Object checkTableLock = new Object();

  transient DesignerContext context;
  ///////////////////////////////////////////////////////////////////
  // END CLASS FIELDS


  ///////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  /**
   * Useful for providing the frame shell when creating the browser.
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
  // END CONSTRUCTORS


  ///////////////////////////////////////////////////////////////////
  // INITIALIZATION

  /**
   * Creates Action objects
   */
  protected void initActions() {
    refreshAction = BaseAction.create("Actions.Refresh", IconUtil.getIcon("refresh", IconUtil.S_16), this::refreshTreeModel);

    // ---- KEY TOGGLE ----
    keyAction = new AbstractAction("Toggle Key", IconUtil.getIcon("key1", IconUtil.S_16)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        doToggleKey();
      }
    };
    keyAction.putValue(Action.SHORT_DESCRIPTION, "Use column as key column");
    keyAction.setEnabled(false);
    // ---- END KEY TOGGLE ----

    // ---- ORDER TOGGLE ----
    orderAction = new AbstractAction("Order Toggle", IconUtil.getIcon("sort_ascending", IconUtil.S_16)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        doToggleOrder();
      }
    };
    orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort results with this column");
    orderAction.setEnabled(false);
    // ---- END ORDER TOGGLE ----
  }

  /**
   * Setup the components on the screen
   */
  protected void initComponents() {
    treeModel = new DefaultTreeModel(emptyRootNode);
    refreshTreeModel(); // if the DSNs take time to load, this could stick the GUI, since this
                        // happens on the EDT

    tree = new JTree(treeModel);
    tree.setEditable(false);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);

    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    tree.getSelectionModel().addTreeSelectionListener(this);
    tree.setCellRenderer(new DBBrowseTree.TreeRenderer());

    // Popup menu for refreshing
    JPopupMenu refreshPopup = new JPopupMenu();
    refreshPopup.add(refreshAction);
    tree.addMouseListener(new MouseAdapter() {
      // The popup trigger fires on press on some platforms and on release on others, so both
      // events are checked.
      boolean popup = false;

      @Override
      public void mousePressed(MouseEvent e) {
        popup = e.isPopupTrigger();
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        popup |= e.isPopupTrigger();
        if (popup) {
          refreshPopup.show(tree, e.getX(), e.getY());
        }
      }
    });

    // ---- TOOLBAR ----
    JButton refreshButton = CommonUI.createAccessoryButton(refreshAction);
    JButton key = CommonUI.createAccessoryButton(keyAction);
    JButton order = CommonUI.createAccessoryButton(orderAction);

    JToolBar tbar = new JToolBar(SwingConstants.VERTICAL);
    tbar.setFloatable(false);
    tbar.setRollover(true);
    tbar.add(refreshButton);
    tbar.add(key);

    if (allowOrder) {
      tbar.add(order);
    }
    // ---- END TOOLBAR ----

    JPanel treePanel = new JPanel(new BorderLayout());
    treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
    SearchUtility.install(tree, treePanel, false);

    setLayout(new BorderLayout());
    add(treePanel, BorderLayout.CENTER);
    add(tbar, BorderLayout.EAST);

    buttonPanel = tbar;
  }
  // END INITIALIZATION


  /**
   * Sets the rendered used for the JTree
   */
  public void setRenderer(TreeCellRenderer renderer) {
    tree.setCellRenderer(renderer);
  }


  /**
   * Allows the user to decide whether or not to include key and order columns
   */
  public void setUseKeyAndOrder(boolean visible) {
    buttonPanel.setVisible(visible);
    useKeyAndOrder = visible;
  }


  ///////////////////////////////////////////////////////////////////
  // BUTTON ACTION HANDLERS
  protected void doToggleKey() {
    TreePath[] paths = tree.getSelectionPaths();
    if (paths != null && paths.length == 1 && paths[0].getLastPathComponent() instanceof ColumnNode) {
      ColumnNode node = (ColumnNode) paths[0].getLastPathComponent();

      // Setting the key only changes the node; listeners read it back through getKeyColumns after
      // the property change.
      node.setKey(!node.isKey());
      treeModel.nodeChanged(node);
      fireTreeChanged();

      if (!node.isKey()) {
        keyAction.putValue(Action.SHORT_DESCRIPTION, "Use column as key column");
        keyAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("key1", IconUtil.S_16));
      } else {
        keyAction.putValue(Action.SHORT_DESCRIPTION, "Don't use column as key column");
        keyAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("key1_delete", IconUtil.S_16));
      }
    }
  }


  // Cycles the selected column's sort order: none -> ascending -> descending -> none
  protected void doToggleOrder() {
    TreePath[] paths = tree.getSelectionPaths();
    if (paths != null && paths.length == 1 && paths[0].getLastPathComponent() instanceof ColumnNode) {
      ColumnNode node = (ColumnNode) paths[0].getLastPathComponent();

      ColumnNode.Sort sort = node.getSortOrder();
      switch (sort) {
        case ASC:
          node.setSortOrder(ColumnNode.Sort.DESC);
          orderAction.putValue(Action.SHORT_DESCRIPTION, "Don't sort with this column");
          orderAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("delete2", IconUtil.S_16));

          break;
        case DESC:
          node.setSortOrder(ColumnNode.Sort.NONE);
          orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort ascending with this column");
          orderAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("sort_ascending", IconUtil.S_16));

          break;
        default:
          node.setSortOrder(ColumnNode.Sort.ASC);
          orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort descending with this column");
          orderAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("sort_descending", IconUtil.S_16));

          break;
      }
      treeModel.nodeChanged(node);
      fireTreeChanged();
    }
  }
  // END BUTTON ACTION HANDLERS

  /**
   * Returns true if the list of non-null paths are from the same parent node.
   */
  protected boolean pathsAreSiblings(TreePath[] paths) {
    if (paths == null || paths.length == 0) {
      return false;
    }

    // Paths are compared by their parent object identity. A root-level path has a null parent
    // path, but the root is hidden, so selections always sit below it.
    Object path = paths[0].getParentPath().getLastPathComponent();
    for (int i = 1; i < paths.length; i++) {
      if (paths[i].getParentPath().getLastPathComponent() != path) {
        return false;
      }
    }
    return true;
  }


  //====================================================================
  // TREE SELECTION HANDLING

  /**
   * Get the currently selected DSN.
   */
  public String getSelectedDSN() {
    // Returns a value only when there is one table selected, or when there are columns that all
    // share a table. Any other selection gives null.
    TreePath[] paths = tree.getSelectionPaths();
    if (pathsAreSiblings(paths)) {
      if (paths[0].getLastPathComponent() instanceof ColumnNode ||
          (paths[0].getLastPathComponent() instanceof TableNode && paths.length == 1)) {

        // Component 1 of any path below the hidden root is the datasource node, and component 2 is
        // the table node.
        return ((DSNTreeNode) paths[0].getPathComponent(1)).getDsn();
      }
      // Selection paths are TableNodes, would be meaningless to have multiple
      // instances of DSN or table node contained within separate paths object
    }
    return null;
  }

  public DatabaseVendor getSelectedDSNType() {
    TreePath[] paths = tree.getSelectionPaths();
    if (pathsAreSiblings(paths)) {
      if (paths[0].getLastPathComponent() instanceof ColumnNode ||
          (paths[0].getLastPathComponent() instanceof TableNode && paths.length == 1)) {

        return ((DSNTreeNode) paths[0].getPathComponent(1)).getType();
      }
      // Selection paths are TableNodes, would be meaningless to have multiple
      // instances of DSN or table node contained within separate paths object
    }
    return null;
  }

  /**
   * Get the currently selected TableNode.
   */
  protected TableNode getSelectedTableNode() {
    TreePath[] paths = tree.getSelectionPaths();
    if (pathsAreSiblings(paths)) {
      if (paths[0].getLastPathComponent() instanceof ColumnNode ||
          (paths[0].getLastPathComponent() instanceof TableNode && paths.length == 1)) {

        return (TableNode) paths[0].getPathComponent(2);
      }
      // Selection paths are TableNodes, would be meaningless to have multiple
      // instances of table node contained within separate paths object
    }
    return null;
  }


  /**
   * Get the currently selected Table Name.
   */
  public String getSelectedTableName() {
    TableNode tableNode = getSelectedTableNode();

    return tableNode != null ? tableNode.tableName : null;
  }


  /**
   * Returns selected columns as strings, ie: SELECT A,B,C
   */
  public String[] getSelectedColumns() {
    TreePath[] paths = tree.getSelectionPaths();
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


  /**
   * Return selected columns as ColumnNodes
   */
  public ColumnNode[] getSelectedColumnNodes() {
    TreePath[] paths = tree.getSelectionPaths();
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
   * Returns array of key column names
   */
  public String[] getKeyColumns() {
    TableNode node = getSelectedTableNode();
    return node == null ? null : node.getKeyColumns();
  }


  /**
   * Returns array of columns being sorted, in the order of processing.  Columns sorted
   * descending are preceded with a caret ^.
   */
  public String[] getOrderColumns() {
    TableNode node = getSelectedTableNode();
    return node == null ? null : node.getOrderColumns();
  }


  /**
   * The old and new values differ, so firePropertyChange always sends the event.
   */
  protected void fireTreeChanged() {
    firePropertyChange(TREE_CHANGE_PROPERTY, 0, 1);
  }

  // /TREE SELECTION HANDLING
  //====================================================================


  /**
   * Clears the current selection
   */
  public void clearSelection() {
    tree.clearSelection();
  }


  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    tree.setEnabled(enabled);
  }

  //===================================================================
  // TREE SELECTION MODEL FUNCTIONS
  @Override
  public void valueChanged(TreeSelectionEvent e) {
    fireTreeChanged();

    TreePath[] paths = tree.getSelectionPaths();
    boolean validSel = paths != null && paths.length == 1 && paths[0].getLastPathComponent() instanceof ColumnNode;

    keyAction.setEnabled(validSel);
    orderAction.setEnabled(validSel);

    keyAction.putValue(Action.SHORT_DESCRIPTION, "Use column as key column");
    keyAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("key1", IconUtil.S_16));
    orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort ascending with this column");
    orderAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("sort_ascending", IconUtil.S_16));

    if (validSel) {
      ColumnNode node = (ColumnNode) paths[0].getLastPathComponent();
      if (node.isKey()) {
        keyAction.putValue(Action.SHORT_DESCRIPTION, "Don't use column as key column");
        keyAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("key1_delete", IconUtil.S_16));
      }

      ColumnNode.Sort sort = node.getSortOrder();
      switch (sort) {
        case ASC:
          orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort descending with this column");
          orderAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("sort_descending", IconUtil.S_16));
          break;
        case DESC:
          orderAction.putValue(Action.SHORT_DESCRIPTION, "Don't sort with this column");
          orderAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("delete2", IconUtil.S_16));
          break;
        default:
          orderAction.putValue(Action.SHORT_DESCRIPTION, "Sort ascending with this column");
          orderAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("sort_ascending", IconUtil.S_16));
          break;
      }
    }
  }

  public void displayed() {
    // Reload the tree if it was not built for the current project
    if (rootNode == null || !StringUtils.equals(rootNode.getProjectName(), context.getProject().getName())) {
      refreshTreeModel();
    }
  }


  /**
   * Prepares a selection event, but does it lazily if the datasource's tables are still loading.  The
   * reason for all this is to make sure that the tree's nodes are loaded with children when we do the setting
   * of the other params.
   */
  public void setSelection(String dbName, String strTable, String[] keyCols,
                           String[] keyValues, String[] selectedCols,
                           String[] orderCols) {
    // The listener is removed so the selection changes made here don't fire tree-change events and
    // reset the action icons. The finally block always adds it back, even on the early returns.
    tree.getSelectionModel().removeTreeSelectionListener(this);
    try {
      // Uses rootNode, not treeModel's root; this is null until refreshTreeModel has run, so it
      // must have been called first (the constructor does).
      TreeNode root = rootNode;
      DSNTreeNode dsn = null;
      TableNode tableNode = null;

      // Now match DSN Node
      if (dbName == null) {
        dbName = "";
      }

      for (int i = 0; i < root.getChildCount(); i++) {
        if (((DSNTreeNode) root.getChildAt(i)).getDsn().equals(dbName)) {
          dsn = (DSNTreeNode) root.getChildAt(i);
          break;
        }
      }
      if (dsn != null) {
		/*
		Must try to grab all the tables from the dsn in one go. If the
		checkTableLock is obtained, and a thread is waiting for table info,
		PendingSelection will be setup.  The PendingSelection will happen
		last in the setTables step.
		*/

        synchronized (checkTableLock) {
          // Asking for the child count starts the table fetch if it hasn't begun yet; isLoading
          // only reports true after that.
          dsn.getChildCount();
          if (dsn.isLoading()) {
            // Only the last pending selection will occur
            PendingSelection ps = new PendingSelection();
            ps.dsnName = dbName;
            ps.tableName = strTable;
            ps.keyCols = keyCols;
            ps.keyVals = keyValues;
            ps.selectedCols = selectedCols;
            ps.orderCols = orderCols;
            // Replaces any earlier pending selection, so only the last request made during loading
            // is applied.
            pendingSelection = ps;
            return;
          }
        }
        for (int i = 0; i < dsn.getChildCount(); i++) {
          TreeNode node = dsn.getChildAt(i);
          if (node instanceof TableNode) {
            if (((TableNode) node).tableName.equals(strTable)) {
              tableNode = (TableNode) dsn.getChildAt(i);
              break;
            }
          }
        }
      }
      // Match table Node
      if (dsn != null && tableNode != null) {
        tableNode.setKeysAndOrders(keyCols, orderCols);
        // Marks every column row as changed so the key and sort icons set just above get
        // repainted. For example, a table with 3 columns gives {0, 1, 2}.
        int[] allChildren = new int[tableNode.getChildCount()];
        for (int i = 0; i < allChildren.length; i++) {
          allChildren[i] = i;
        }
        treeModel.nodesChanged(tableNode, allChildren);

        // Match any column nodes
        if (selectedCols != null && selectedCols.length != 0) {
          TreeNode[] columnNodes = tableNode.getColumnNodes(selectedCols);
          TreePath[] newPaths = new TreePath[columnNodes.length];
          for (int c = 0; c < columnNodes.length; c++) {
            newPaths[c] = new TreePath(new Object[]{root, dsn, tableNode, columnNodes[c]});
          }
          tree.setSelectionPaths(newPaths);
          tree.scrollPathToVisible(new TreePath(new Object[]{root, dsn, tableNode}));
        } else {
          TreePath newPath = new TreePath(new Object[]{root, dsn, tableNode});
          tree.setSelectionPath(newPath);
          tree.scrollPathToVisible(newPath);
        }
        table.setSelection(dbName, dsn.getType(), strTable, selectedCols, keyCols, keyValues);
        return;
      }
      // The warning is reached when the datasource or the table wasn't found. tableNode is always
      // null at that point, so this reset call never runs.
      if (tableNode != null) {
        table.setSelection(null, null, null, null, null, null);
      }
      // The datasource or the table wasn't found
      ErrorUtil.showWarning("Unable to find table '" + strTable + "' under datasource '" + dbName + "'", "Error");
    }
    finally {
      tree.getSelectionModel().addTreeSelectionListener(this);
    }
  }

  /**
   * Builds a new root from the gateway's datasource list, with the project default first, followed
   * by every datasource again under its own name. On a gateway error it shows the error and
   * returns the shared empty root.
   */
  protected DSNRootNode createRootNode(DefaultTreeModel treeModel) {
    DSNRootNode result;
    try {
      Map dsns = DTGatewayInterface.getInstance().getDatasources(parent);

      // One extra slot for the duplicate default entry put at the front.
      ArrayList<DSNTreeNode> nodeList = new ArrayList<>(dsns.size() + 1);
      result = new DSNRootNode(nodeList);
      result.setProjectName(context.getProject().getName());

      // Need to find the default datasource first so it can be placed at the top
      Iterator iter = dsns.values().iterator();
      while (iter.hasNext()) {
        DTGatewayInterface.DatasourceInfo dsnInfo = (DTGatewayInterface.DatasourceInfo) iter.next();
        // The first datasource whose name equals the project default gets the default flag; the
        // break stops at that match.
        if (dsnInfo.getName().equals(context.getDefaultDatasourceName())) {
          nodeList.add(new DSNTreeNode(parent, result, dsnInfo, treeModel, true));
          break;
        }
      }


      iter = dsns.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        DTGatewayInterface.DatasourceInfo dsnInfo = (DTGatewayInterface.DatasourceInfo) entry.getValue();
        nodeList.add(new DSNTreeNode(parent, result, dsnInfo, treeModel));
      }
    }
    catch (GatewayException ex) {
      ErrorUtil.showError(ex);
      // The shared empty root has no project name, which is "", so displayed() reloads a tree that
      // failed for a named project.
      result = emptyRootNode;
    }
    return result;
  }

  /**
   * Runs on the calling thread, which is the EDT during construction and refresh. The gateway call
   * blocks until the list returns.
   */
  public void refreshTreeModel() {
    rootNode = createRootNode(treeModel);
    treeModel.setRoot(rootNode);
  }

  //Tree Nodes
  /**
   * Node that represents a single column of a table
   */
  public static class ColumnNode implements TreeNode, Comparable<ColumnNode> {
    private TreeNode parent;
    String columnName;
    String dbType;
    int dbTypeCode;
    Integer dbSize;
    boolean pk;
    boolean key;

    enum Sort {
      ASC, DESC, NONE
    }

    Sort sort = Sort.NONE;

    ColumnNode(TreeNode parent, String columnName, String dbType, Integer dbSize, int dbTypeCode, boolean pk,
               boolean key) {
      this.parent = parent;
      this.columnName = columnName;
      this.dbType = dbType;
      this.dbSize = dbSize;
      this.dbTypeCode = dbTypeCode;
      this.pk = pk;
      this.key = key;
    }

    // --- BEGIN TreeNode ---
    @Override
    public int getChildCount() {
      return 0;
    }


    @Override
    public boolean getAllowsChildren() {
      return false;
    }


    @Override
    public boolean isLeaf() {
      return true;
    }


    @Override
    public Enumeration children() {
      return null;
    }


    @Override
    public TreeNode getParent() {
      return parent;
    }


    @Override
    public TreeNode getChildAt(int childIndex) {
      return null;
    }


    @Override
    public int getIndex(TreeNode node) {
      return 0;
    }


    @Override
    public String toString() {
      return "<HTML><font color=blue>" + (pk ? "<B>" : "") + columnName + (pk ? "</b>" : "") + "</font>" +
             "<i>&nbsp;<font color=green>(" + dbType + ")</font></i>";
    }
    // --- END TreeNode ---

    public boolean isKey() {
      return key;
    }


    public void setKey(boolean key) {
      this.key = key;
    }


    public ColumnNode.Sort getSortOrder() {
      return sort;
    }


    public void setSortOrder(ColumnNode.Sort order) {
      this.sort = order;
    }


    // Sort order: primary keys first in alphabetical order, then the other columns also alphabetically
    @Override
    public int compareTo(ColumnNode that) {
      if (this.pk == that.pk) {
        return this.columnName.compareToIgnoreCase(that.columnName);
      } else if (this.pk && !that.pk) {
        return -1;
      } else {
        return 1;
      }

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
   * Node that contains a table name and an array of columns
   */
  static class TableNode implements TreeNode {
    private static final int MODE_NEW = 0;
    private static final int MODE_LOADED = 2;
    private static final int MODE_ERROR = 3;

    private Component dialog;
    private DSNTreeNode parent;
    String tableName;
    DefaultTreeModel treeModel;
    private int mode = MODE_NEW;
    private boolean useKeyAndOrder;

    private List<TreeNode> metaNodeList;
    private List<ColumnNode> columns;
    private int tableSize = -1;


    public TableNode(Component dialog, DSNTreeNode parent, String tableName, DefaultTreeModel treeModel,
                     boolean useKeyAndOrder) {
      this.dialog = dialog;
      this.parent = parent;
      this.tableName = tableName;
      this.treeModel = treeModel;
      this.useKeyAndOrder = useKeyAndOrder;
    }


    /**
     * Columns are loaded at most once, synchronously, on whatever thread first asks for children.
     * On a gateway error the node stays in the error state with a single error child and isn't
     * retried.
     */
    private void checkColumns() {
      if (mode == MODE_NEW) {
        try {
          Dataset ds = DTGatewayInterface.getInstance().getColumnList(dialog, parent.getDsn(), tableName);
          // The table name goes straight into the SQL text; the row count only decides whether
          // primary keys start out as key columns.
          Dataset size = DTGatewayInterface.getInstance().runQuery(dialog, "SELECT COUNT(*) FROM " + tableName,
                  parent.getDsn());
          // tableSize stays at -1 unless the result is a single numeric cell, so in that case no
          // column starts as a key.
          if (size.getColumnCount() == 1 && TypeUtilities.isProperNumber(size.getColumnType(0)) &&
              size.getRowCount() == 1) {
            tableSize = (Integer) TypeUtilities.coerce(size.getValueAt(0, 0), Integer.class);
          }
          columns = new ArrayList<>(ds.getRowCount());
          for (int i = 0; i < ds.getRowCount(); i++) {
            // Primary key columns start out as key columns when the table has more than one row
            boolean colIsPK = (Boolean) ds.getValueAt(i, 4);
            columns.add(new ColumnNode(this, ds.getValueAt(i, "column_name").toString(),
                                       ds.getValueAt(i, "type_name").toString(),
                                       (Integer) ds.getValueAt(i, "column_size"),
                                       (Integer) ds.getValueAt(i, "data_type"),
                                       colIsPK, (useKeyAndOrder && colIsPK && tableSize > 1)));
          }

          Collections.sort(columns); // primary keys first, then by name
          mode = MODE_LOADED;
        }
        catch (GatewayException ex) {
          DBBrowseTree.log.warn("Error listing columns.", ex);
          mode = MODE_ERROR;
          metaNodeList = new ArrayList<>(1);
          metaNodeList.add(new MetaNode(this, MetaNode.Type.ERROR, "Error listing columns"));
        }
      }
    }


    // --- BEGIN TreeNode ---
    @Override
    public int getChildCount() {
      checkColumns();
      // Before columns load, and after an error, the single child is the error meta node.
      if (mode != MODE_LOADED) {
        return 1;
      }
      return columns.size();
    }


    @Override
    public boolean getAllowsChildren() {
      return true;
    }


    @Override
    public boolean isLeaf() {
      return false;
    }


    @Override
    public Enumeration children() {
      // This doesn't call checkColumns, so before the first load it enumerates a null list.
      return Collections.enumeration(columns);
    }


    @Override
    public TreeNode getParent() {
      return parent;
    }


    @Override
    public TreeNode getChildAt(int childIndex) {
      checkColumns();
      if (mode != MODE_LOADED) {
        return metaNodeList.get(0);
      }
      return columns.get(childIndex);
    }


    @Override
    public int getIndex(TreeNode node) {
      checkColumns();
      if (mode != MODE_LOADED) {
        return 0;
      }
      return columns.indexOf(node);
    }
    // --- END TreeNode ---

    /**
     * Returns array of ColumnNodes specified by the list of column names given
     */
    public TreeNode[] getColumnNodes(String[] columnNames) {
      // Names with no matching column are skipped, so the result can be shorter than the input.
      // Duplicate names give duplicate nodes.
      checkColumns();
      if (mode != MODE_LOADED) {
        return new TreeNode[0];
      }
      List<TreeNode> cols = new ArrayList<>(columnNames.length);
      for (String name : columnNames) {
        for (final ColumnNode colNode : columns) {
          if (colNode.columnName.equals(name)) {
            cols.add(colNode);
            break;
          }
        }
      }
      return cols.toArray(new TreeNode[cols.size()]);
    }


    /**
     * Returns array of key column names
     */
    public String[] getKeyColumns() {
      checkColumns();
      if (mode == MODE_LOADED) {
        List<String> keys = new ArrayList<>();
        for (final ColumnNode colNode : columns) {
          if (colNode.isKey()) {
            keys.add(colNode.columnName);
          }
        }

        return keys.toArray(new String[keys.size()]);
      }
      return null;
    }


    /**
     * Returns ordered list of column names.  Column names beginning
     * with a caret are sorted descending.
     */
    public String[] getOrderColumns() {
      checkColumns();
      if (mode == MODE_LOADED) {
        List<String> order = new ArrayList<>();
        for (final ColumnNode colNode : columns) {
          if (colNode.getSortOrder() == ColumnNode.Sort.ASC) {
            order.add(colNode.columnName);
          } else if (colNode.getSortOrder() == ColumnNode.Sort.DESC) {
            order.add("^" + colNode.columnName);
          }
        }

        return order.toArray(new String[order.size()]);
      }
      return null;
    }


    /**
     * Makes the sure so-called keys and order columns are properly set
     *
     * @param keys   e.g. row_id
     * @param orders e.g. colA, ^colB (colB is descending)
     */
    public void setKeysAndOrders(String[] keys, String[] orders) {
      // Every key and sort flag is reset first, so columns left out of the arrays end up unsorted
      // and not keys. A null keys or orders array clears all of them.
      checkColumns();
      if (mode == MODE_LOADED) {
        // first clear all settings
        for (ColumnNode node : columns) {
          node.setKey(false);
          node.setSortOrder(ColumnNode.Sort.NONE);
        }

        // Then find and set all key and order columns
        for (ColumnNode node : columns) {
          if (in(node.columnName, keys)) {
            node.setKey(true);
          }
          if (orders != null) {
            for (int i = 0; i < orders.length; i++) {
              String check = orders[i];

              // check for caret at beginning
              boolean desc = false;
              if (check.startsWith("^")) {
                desc = true;
                check = check.substring(1);
              }
              // If a name appears more than once in orders, the last entry decides its direction.
              if (check.equals(node.columnName)) {
                node.setSortOrder(desc ? ColumnNode.Sort.DESC : ColumnNode.Sort.ASC);
              }
            }
          }
        }
      }
    }


    /**
     * Is the value in the array?
     */
    private boolean in(String value, String[] arr) {
      if (arr == null || value == null) {
        return false;
      }

      for (int i = 0; i < arr.length; i++) {
        if (value.equals(arr[i])) {
          return true;
        }
      }

      return false;
    }


    // --- BEGIN TreeNode ---
    @Override
    public String toString() {
      return tableName;
    }
    // --- END TreeNode ---


    public int getTableSize() {
      return tableSize;
    }
  }

  /**
   * Root node that contains DSNs as children.  Has no parent.
   */
  static class DSNRootNode implements TreeNode {
    List<DSNTreeNode> dsns;
    String projectName = "";


    public DSNRootNode(List<DSNTreeNode> dsns) {
      setDSNList(dsns);
    }


    void setDSNList(List<DSNTreeNode> dsns) {
      this.dsns = dsns;
    }

    // --- BEGIN TreeNode ---
    @Override
    public int getChildCount() {
      return dsns.size();
    }


    @Override
    public boolean getAllowsChildren() {
      return true;
    }


    @Override
    public boolean isLeaf() {
      return false;
    }


    @Override
    public Enumeration children() {
      return Collections.enumeration(dsns);
    }


    @Override
    public TreeNode getParent() {
      return null;
    }


    @Override
    public TreeNode getChildAt(int childIndex) {
      return dsns.get(childIndex);
    }


    @Override
    public int getIndex(TreeNode node) {
      return dsns.indexOf(node);
    }


    @Override
    public String toString() {
      return "ROOT";
    }
    // --- END TreeNode ---

    public String getProjectName() {
      return projectName;
    }


    public void setProjectName(String projectName) {
      this.projectName = projectName;
    }
  }

  // only one will ever be around. If a second is set BEFORE this happens,
  // only keep the last and anything before is lost.
  private static class PendingSelection {
    String tableName;
    String dsnName;
    String[] keyCols;
    String[] keyVals;
    String[] selectedCols;
    String[] orderCols;
  }

  /**
   * Node that corresponds to a data source.  Contains table names as children
   */
  class DSNTreeNode implements TreeNode {
    private static final int MODE_NEW = 0;
    private static final int MODE_LOADING = 1;
    private static final int MODE_LOADED = 2;
    private static final int MODE_ERROR = 3;

    private List<TreeNode> metaNodeList;
    private DTGatewayInterface.DatasourceInfo dsnInfo;
    private Component dialog;
    private TreeNode parent;
    private List<TableNode> tables;
    private boolean defaultDb;
    private DefaultTreeModel treeModel;
    private int mode = MODE_NEW;

    /**
     * Constructs a normal DSN node
     */
    public DSNTreeNode(Component dialog, TreeNode parent, DTGatewayInterface.DatasourceInfo info,
                       DefaultTreeModel treeModel) {
      this(dialog, parent, info, treeModel, false);
    }


    public DSNTreeNode(Component dialog, TreeNode parent, DTGatewayInterface.DatasourceInfo info,
                       DefaultTreeModel treeModel, boolean defaultDb) {
      this.dsnInfo = info;
      this.dialog = dialog;
      this.parent = parent;
      this.treeModel = treeModel;
      this.defaultDb = defaultDb;
      metaNodeList = new ArrayList<>(1);
    }


    /**
     * Table names are fetched at most once per node: the first call from the NEW state starts a
     * background thread and moves to LOADING, so later calls do nothing. Holding checkTableLock
     * keeps two callers from both seeing NEW and each starting a fetch.
     */
    private void checkTables() {
	  /*
	  checkTables() should only execute one at a time. This is because setSelection can call
	  check tables, and if the select is happening at the same time as someone on the EDT is clicking a node
	  waiting for the expand arrow, then many threads will get their own isLoading() set up. This won't
	  allow pending selection to actually work. So ONE AT A TIME!!!!
	  */

      synchronized (DBBrowseTree.checkTableLock) {
        if (mode == MODE_NEW) {
          // Fetch the table names in the background
          Runnable r = () -> {
            if (tables == null) {
              try {
                String[] tnames = DTGatewayInterface.getInstance().getTableList(dialog, dsnInfo.getName());
                setTables(tnames);
              }
              catch (GatewayException ex) {
                ErrorUtil.showError(ex);
                setTables(null);
              }
            }
          };
          new Thread(r).start();
          // While loading, this placeholder is the node's single child, so getChildCount reports 1
          // and getChildAt(0) returns it.
          metaNodeList.add(new MetaNode(this, MetaNode.Type.LOADING, "Loading..."));
          mode = MODE_LOADING;
        }
      }
    }


    /**
     * Passing null switches the node to the error state with one error child. Otherwise the node
     * becomes LOADED with one TableNode per name, so an empty array gives a node with no children.
     */
    private void setTables(String[] tnames) {
	  /*
	   * Node must make the initial fetch for table listings, so the
	   * fetch may be asynchronous and not warp the threads entered on the expand event.
	   */
      synchronized (DBBrowseTree.checkTableLock) {
        if (tnames == null) { // tables could not be listed
          // The list already holds the loading placeholder; clearing it keeps the error node at
          // index 0, where getChildAt reads it.
          metaNodeList.clear();
          metaNodeList.add(new MetaNode(this, MetaNode.Type.ERROR, "Unable to list tables"));
          mode = MODE_ERROR;
        } else {
          tables = new ArrayList<>(tnames.length);
          for (int i = 0; i < tnames.length; i++) {
            tables.add(new TableNode(dialog, this, tnames[i], treeModel, useKeyAndOrder));
          }
          mode = MODE_LOADED;
        }
      }
	  /*
	   * Place this code up the event queue so the treeModel actions happen from
	   * an event thread.
	   */
      EventQueue.invokeLater(() -> {
        treeModel.nodeStructureChanged(DSNTreeNode.this);
        // A pending selection is applied only if it names this datasource, and it is cleared
        // before setSelection runs, so that call doesn't pick it up a second time.
        if (pendingSelection != null && pendingSelection.dsnName.equals(this.getDsn())) {
          String dsn = pendingSelection.dsnName;
          String tableName = pendingSelection.tableName;
          String[] keys = pendingSelection.keyCols;
          String[] keyVals = pendingSelection.keyVals;
          String[] sels = pendingSelection.selectedCols;
          String[] orders = pendingSelection.orderCols;
          pendingSelection = null;
          /*
           * If there is a pending selection with data for this node, apply it
           * AFTER the structure changes.
           */
          setSelection(dsn, tableName, keys, keyVals, sels, orders);
        }
      });
    }


    public boolean isLoading() {
      synchronized (DBBrowseTree.checkTableLock) {
        return mode == MODE_LOADING;
      }
    }


    // --- BEGIN TreeNode ---
    @Override
    public String toString() {
      // Shows the project-default label instead of the real name, so the same datasource can
      // appear twice, once under each label.
      return defaultDb ? DEFAULT_DSN : dsnInfo.getName();
    }


    @Override
    public int getChildCount() {
      checkTables();
      if (mode != MODE_LOADED) {
        return 1;
      }
      return tables.size();
    }


    @Override
    public boolean getAllowsChildren() {
      return true;
    }


    @Override
    public boolean isLeaf() {
      return false;
    }


    @Override
    public Enumeration children() {
      checkTables();
      if (mode != MODE_LOADED) {
        return Collections.enumeration(metaNodeList);
      }
      return Collections.enumeration(tables);
    }


    @Override
    public TreeNode getParent() {
      return parent;
    }


    @Override
    public TreeNode getChildAt(int childIndex) {
      checkTables();
      if (mode != MODE_LOADED) {
        return metaNodeList.get(0);
      }
      return tables.get(childIndex);
    }


    @Override
    public int getIndex(TreeNode node) {
      checkTables();
      if (mode != MODE_LOADED) {
        return 0;
      }
      return tables.indexOf(node);
    }
    // --- END TreeNode ---

    public String getDsn() {
      // The default datasource reports an empty name rather than its real one, which matches
      // setSelection turning a null dbName into "".
      return (defaultDb ? "" : dsnInfo.getName());
    }


    public DatabaseVendor getType() {
      return dsnInfo.getType();
    }
  }

  ///////////////////////////////////////////////////////////////////
  // INNER CLASS DEFINITION
  private static class MetaNode implements TreeNode {
    TreeNode parent;
    MetaNode.Type type;
    String message;


    enum Type {
      LOADING, ERROR
    }


    public MetaNode(TreeNode parent, MetaNode.Type type, String message) {
      this.parent = parent;
      this.type = type;
      this.message = message;
    }

    // --- BEGIN TreeNode ---
    @Override
    public int getChildCount() {
      return 0;
    }


    @Override
    public boolean getAllowsChildren() {
      return false;
    }


    @Override
    public boolean isLeaf() {
      return true;
    }


    @Override
    public Enumeration children() {
      return null;
    }


    @Override
    public TreeNode getParent() {
      return parent;
    }


    @Override
    public TreeNode getChildAt(int childIndex) {
      return null;
    }


    @Override
    public int getIndex(TreeNode node) {
      return 0;
    }
    // --- END TreeNode ---

    public MetaNode.Type getType() {
      return type;
    }


    @Override
    public String toString() {
      return message;
    }
  }

  // /INNER CLASS DEFINITION
  ///////////////////////////////////////////////////////////////////

  /**
   * Renderer that will render the nodes of this tree
   */
  public static class TreeRenderer extends PanelBasedTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      // Placeholder rows are drawn in italics with a clock or error icon.
      if (value instanceof MetaNode) {
        MetaNode metaNode = (MetaNode) value;
        setText("<HTML><I>" + metaNode.toString() + "</I>");
        switch (metaNode.getType()) {
          case LOADING:
            setIcon(IconUtil.getIcon("clock", IconUtil.S_16));
            break;
          case ERROR:
            setIcon(IconUtil.getIcon("error", IconUtil.S_16));
            break;
        }
      } else if (value instanceof DSNTreeNode) {
        setIcon(IconUtil.getIcon("data", IconUtil.S_16));
      } else if (value instanceof TableNode) {
        setIcon(IconUtil.getIcon("table_sql", IconUtil.S_16));
      } else if (value instanceof ColumnNode) {
        setIcon(IconUtil.getIcon("column", IconUtil.S_16));
        ColumnNode node = (ColumnNode) value;
        // Key and sort marks are added as extra icons after the column icon, in that order.
        if (node.isKey()) {
          addIcon(IconUtil.getIcon("key1", IconUtil.S_16));
        }
        ColumnNode.Sort sort = node.getSortOrder();
        switch (sort) {
          case ASC:
            addIcon(IconUtil.getIcon("sort_ascending", IconUtil.S_16));
            break;
          case DESC:
            addIcon(IconUtil.getIcon("sort_descending", IconUtil.S_16));
            break;
        }
      }
      return this;
    }
  }

}

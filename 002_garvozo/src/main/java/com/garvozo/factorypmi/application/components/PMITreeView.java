/*
 * Shows a dataset as a Swing tree inside a scroll pane, one node per row, placed by a
 * separator-delimited path column. setupNodes turns rows into TreeViewNode objects keyed by
 * lower-cased full name, and findOrCreateParent adds synthetic parent nodes for path segments that
 * no row supplies. Every data or option change goes through update. update builds a fresh model,
 * keeps the old one when structurallyEqual can patch it in place, and otherwise rebuilds with
 * createModel while keeping the selection and expansion. JTree selection events flow back through
 * valueChanged into the selectedItem and selectedPath properties. The TreeViewRenderer draws each
 * node from its TreeViewItemConfig.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.border.ButtonBorder;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tree view component.  Builds its nodes from a dataset whose columns are looked up by name:
 * <p>
 * <pre>
 * path
 * text
 * icon
 * background
 * foreground
 * tooltip
 * border
 * selectedText
 * selectedIcon
 * selectedBackground
 * selectedForeground
 * selectedTooltip
 * selectedBorder
 * </pre>
 * </p>
 * Missing columns or values fall back to the component's defaults.  Parent nodes named in a path but not
 * present as rows are created synthetically.
 */
@PropertyAmendments(
   removals = {@PropRemoved("antialias")},
   renames = {@PropRenamed(oldName = "enabled", newName = "componentEnabled")}
)
public class PMITreeView extends AbstractVisionScrollPane implements TreeSelectionListener, DesignerInitializable, EnabledEx {
	// Column order matters: getValue reads column n by looking up COLUMN_NAMES[n] and coercing to
	// REAL_COLUMN_CLASSES[n], and setupNodes reads fields by these positions.
	public static final String[] COLUMN_NAMES = {
			"path",
			"text",
			"icon",
			"background",
			"foreground",
			"tooltip",
			"border",
			"selectedText",
			"selectedIcon",
			"selectedBackground",
			"selectedForeground",
			"selectedTooltip",
			"selectedBorder"
	};
	// Target types that getValue coerces raw cell values into, aligned index for index with
	// COLUMN_NAMES.
	public static final Class<?>[] REAL_COLUMN_CLASSES = {
			String.class,
			String.class,
			String.class,
			Color.class,
			Color.class,
			String.class,
			Border.class,
			String.class,
			String.class,
			Color.class,
			Color.class,
			String.class,
			Border.class,
	};
	// Declared types of the designer sample dataset built in initialize, where colours are stored
	// as strings and coerced back on read.
	public static final Class<?>[] COLUMN_CLASSES = {
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
	};

	// Values for the JTree.lineStyle client property, indexed by ANGLED, HORIZONTAL and NONE.
	public static final String[] LINE_STYLES = {"Angled", "Horizontal", "None"};

	public static final int ANGLED = 0;
	public static final int HORIZONTAL = 1;
	public static final int NONE = 2;

	// root is null until the constructor's first createModel, which is how createModel tells it
	// has no previous expansion to save.
	JTree tree;
	TreeModel model;
	TreeViewNode root;
	Dataset data;

	// -1 means no row is selected; selectedPath uses the empty string for the same purpose.
	int selectedItem;
	String selectedPath;
	
	int selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION;
	int rowHeight = 18;
	int lineStyle = ANGLED;
	boolean autoSort = true;
	boolean autoExpand = false;
	int autoExpansionLevel = 0;
	boolean showRootHandles = true;
	String separationCharacter = "/";

	Color defaultBackground = UIManager.getColor("Tree.textBackground");
	Color defaultForeground = UIManager.getColor("Tree.textForeground");
	Border defaultBorder = null;

	Color defaultSelectedBackground = UIManager.getColor("Tree.selectionBackground");
	Color defaultSelectedForeground = UIManager.getColor("Tree.selectionForeground");
	Border defaultSelectedBorder = null;

	// Each blank icon path leaves its Icon null, which makes TreeViewNode.getIcon fall back to the
	// look-and-feel tree icons.
	String defaultLeafIconPath = "";
	Icon defaultLeafIcon;
	String defaultOpenIconPath = "";
	Icon defaultOpenIcon;
	String defaultClosedIconPath = "";
	Icon defaultClosedIcon;

	public PMITreeView() {
		setPreferredSize(new Dimension(200, 300));

		// The tree reports itself as non-opaque but fills its own bounds with its background
		// before normal painting, so the colour set through setBackground shows behind the rows.
		tree = new JTree() {
			public boolean isOpaque() {
				return false;
			}

			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paintComponent(g);
			}
		};
		// createModel needs tree to exist, so the tree is created before it; with data still null
		// this yields an empty model.
		createModel();
		tree.setCellRenderer(new TreeViewRenderer());
		tree.getSelectionModel().setSelectionMode(selectionMode);
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.addTreeSelectionListener(this);
		tree.setRowHeight(rowHeight);
		tree.setShowsRootHandles(showRootHandles);

		tree.putClientProperty("JTree.lineStyle", LINE_STYLES[lineStyle]);
		setViewportView(tree);
		// A large model only takes effect with a fixed positive row height, which the rowHeight
		// default of 18 supplies.
		tree.setLargeModel(true);

		// The scroll pane is transparent; the tree fills its own background.
		setOpaque(false);
		getViewport().setOpaque(false);

		// No selection yet; these match the values valueChanged writes when nothing is selected.
		selectedItem = -1;
		selectedPath = "";

		// Escape clears the tree selection, which reaches valueChanged and resets selectedItem to
		// -1 and selectedPath to "".
		tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
		tree.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
			public void actionPerformed(ActionEvent e) {
				tree.clearSelection();
			}
		});
		EventDelegateDispatcher.initializeDispatchers(tree, this);
	}

	// Refreshes the display after data or an option changed, keeping the existing model when only
	// node configs differ so that expansion and scroll state survive.
	private void update(Dataset ds, TreeModel oldModel) {
		// Read before the model is touched, because selection events raised while rebuilding run
		// valueChanged and overwrite selectedItem; the saved index is reapplied at the end.
		int oldSelection = getSelectedItem();

		if (ds == null || oldModel == null) {
			// We need to dump the model entirely.
			createModel();
		} else {
			// Generate a new model based on the new data.
			TreeModel newModel = modelFromDataset(ds);

			// Determine if the two are basically the same
			boolean equiv = structurallyEqual(oldModel, newModel);
					
			if (!equiv)
				createModel();
		}
		// Reselects the node that carries the same dataset index, or clears the selection when
		// that index no longer exists or now belongs only to a synthetic node.
		setSelectedItem(oldSelection);
	}

	// Builds a detached model with the same node building and sorting as createModel, used only
	// for comparison in update.
	private TreeModel modelFromDataset(Dataset data) {
		final TreeViewNode root = new TreeViewNode();
		setupNodes(root, data);
		if (isAutoSort())
			sortItems(root, PMITreeView.AUTO_SORT_COMPARATOR);
		else
			sortItems(root, PMITreeView.NATURAL_SORT_COMPARATOR);
		return new DefaultTreeModel(root);
	}

	// Walks both trees depth-first in step and answers whether the old model can be kept. When two
	// nodes at the same position differ only in config but share a path, the old node takes the
	// new config and the model is told it changed. For example, siblings "Valve1" and "Valve2"
	// under "East Area/Process" swapped in order have equal paths, so each old node takes the
	// other's config. A differing path, or a tree with more or fewer nodes, returns false, and
	// update then rebuilds.
	private boolean structurallyEqual(TreeModel oldModel, TreeModel newModel) {
		final TreeViewNode oldRoot = (TreeViewNode) oldModel.getRoot();
		final TreeViewNode newRoot = (TreeViewNode) newModel.getRoot();

		// does a depth-first traversal
		TreeViewNode oldNode;
		TreeViewNode newNode;

		TreeNodeCompositeIterator oldIterator = (TreeNodeCompositeIterator) oldRoot.iterator();
		TreeNodeCompositeIterator newIterator = (TreeNodeCompositeIterator) newRoot.iterator();

		if (!bothNullOrNeither(oldIterator, newIterator))
			return false;
		if ((oldIterator == null) && (newIterator == null))
			return true;

		// Any config updates made before a later mismatch are harmless, because a false result
		// makes update replace the whole model.
		while (oldIterator.hasNext()) {
			oldNode = (PMITreeView.TreeViewNode) oldIterator.next();
			newNode = null;

			if (!newIterator.hasNext())
				return false;

			newNode = (PMITreeView.TreeViewNode) newIterator.next();
			if (!bothNullOrNeither(newNode, oldNode))
				return false;

			if (oldNode == null && newNode == null)
				continue;

			final TreeViewItemConfig oldConfig = oldNode.getConfig();
			final TreeViewItemConfig newConfig = newNode.getConfig();

			assert oldConfig != null && newConfig != null;

			final String oldPath = oldConfig.getPath();

			final String newPath = newConfig.getPath();

			if (!(oldConfig.equals(newConfig))) {
				if (!oldPath.equals(newPath))
					return false;
				else {
					// Same position in the tree: take over the new config in place
					oldNode.setConfig(newConfig);
					((DefaultTreeModel) oldModel).nodeChanged(oldNode);
				}
			}
		}
		// Both walks must end together; extra new nodes mean the trees differ.
		return !newIterator.hasNext();
	}

	private boolean bothNullOrNeither(Object obj1, Object obj2) {
		return ((obj1 == null) && (obj2 == null)) || ((obj1 != null) && (obj2 != null));
	}

	// Rebuilds root from the data field (not from a parameter), installs a new model and then
	// either auto-expands or restores the previous expansion.
	private void createModel() {
		
		Enumeration<TreePath> expandedPaths = null;
		
		// If the tree is not auto-expanded, remember the paths of the expanded nodes
		if( !isAutoExpand() && root != null ) {
			// Saved as TreePath objects of the old nodes, which are matched below by their string
			// form because the new model holds different node instances.
			expandedPaths = tree.getExpandedDescendants(new TreePath(root));
		}
		
		root = new TreeViewNode();
		setupNodes(root, data);
		if (isAutoSort())
			sortItems(root, PMITreeView.AUTO_SORT_COMPARATOR);
		else
			sortItems(root, PMITreeView.NATURAL_SORT_COMPARATOR);
		model = new DefaultTreeModel(root);
		tree.setModel(model);
		tree.setRootVisible(false);

		// If the tree is auto-expanding, expand all nodes
		if( isAutoExpand() ) {
			
			// If a start-up expansion level is specified, expand only to that level
			if( autoExpansionLevel > 0 )
				expandNodeForLevel(root, autoExpansionLevel);
			else
				expandAll();
			
		}
		// If a node expansion was previously-saved, attempt to restore it
		else if( expandedPaths != null ) {
			
			// A TreePath's string form lists each node's toString, that is its display text, so
			// restored expansion matches by text along the whole path, e.g. "[, East Area,
			// Process]".
			Set<String> expandedPathSet = new HashSet<String>();
			
			while (expandedPaths.hasMoreElements()) {
				expandedPathSet.add(expandedPaths.nextElement().toString());
			}
			
			expandPaths(expandedPathSet, tree);
		}
	}

	// getRowCount is read on every pass, so rows revealed by expanding row i are visited later in
	// the same loop, which restores nested expansion from the top down.
	private void expandPaths(Set<String> pathSet, JTree tree) {
		
		for (int i = 0; i < tree.getRowCount(); i++) {
			
			TreePath path = tree.getPathForRow(i);
			
			if( path != null ) {
			
				String pathName = path.toString();
				
				if( pathSet.contains(pathName)) {
					tree.expandRow(i);
				}
				
			}
			
		}
	}

	public TreeModel getModel() {
		return model;
	}

	/**
	 * Generates TreeViewNodes from the given dataset.
	 * @param root Root TreeViewNode from which to hang all descendants.
	 * @param data The dataset with which to pick details from to assemble all nodes.
	 */
	private void setupNodes(TreeViewNode root, Dataset data) {
		
		// The same root is refilled by createModel, so old children are dropped first.
		root.clearChildren();
		
		if (data == null)
			return;
		
		// Keyed by lower-cased full name and dataset row, so rows sharing a full name are kept
		// apart while lookups by name alone still find them.
		Table<String, Integer, TreeViewNode> nodes = HashBasedTable.create();
		
		// First pass creates a node for every row, so that in the second pass a row can serve as
		// parent of rows listed before it.
		for (int i = 0; i < data.getRowCount(); i++) {
			String path = (String) getValue(data, 0, i);
			String text = (String) getValue(data, 1, i);
			String icon = (String) getValue(data, 2, i);
			Color background = (Color) getValue(data, 3, i);
			Color foreground = (Color) getValue(data, 4, i);
			String tooltip = (String) getValue(data, 5, i);
			Border border = (Border) getValue(data, 6, i);
			
			String selectedText = (String) getValue(data, 7, i);
			String selectedIcon = (String) getValue(data, 8, i);
			Color selectedBackground = (Color) getValue(data, 9, i);
			Color selectedForeground = (Color) getValue(data, 10, i);
			String selectedTooltip = (String) getValue(data, 11, i);
			Border selectedBorder = (Border) getValue(data, 12, i);

			// Deal with inappropriate values in the path and text
			if (StringUtils.isBlank(text))
				text = "null " + i;
			
			// Fix up the path
			if (path == null)
				path = "";
			
			// Only one trailing separator is removed: "East Area/Process/" becomes "East
			// Area/Process".
			if (path.endsWith(separationCharacter))
				path = path.substring(0, path.length() - 1);
			
			// Full name used as the lookup key; path "East Area/Process" with text "Valve1" gives
			// "east area/process/valve1", and an empty path gives "/valve1", trimmed below to
			// "valve1".
			String fqn = path.toLowerCase() + separationCharacter + text.toLowerCase(); 
			if (fqn.startsWith(separationCharacter))
				fqn = fqn.substring(1);
			
			TreeViewItemConfig config = new TreeViewItemConfig(i, path, text, icon, background, foreground, tooltip, border, selectedText, selectedIcon, selectedBackground, selectedForeground, selectedTooltip, selectedBorder);
			
			nodes.put(fqn, i, new TreeViewNode(this, config));
		}

		// Force the "parent" value if it doesn't yet exist (determined by values in the path), and add all the nodes to their parents
		for (int i = 0; i < data.getRowCount(); i++) {
			String path = (String) getValue(data, 0, i);
			String text = (String) getValue(data, 1, i);
			
			// Deal with inappropriate values in the path and text
			if (StringUtils.isBlank(text))
				text = "null " + i;
			
			// Fix up the path
			if (path == null)
				path = "";
			
			if (path.endsWith(separationCharacter))
				path = path.substring(0, path.length() - 1);
			
			String fqn = path.toLowerCase() + separationCharacter + text.toLowerCase(); 
			if (fqn.startsWith(separationCharacter))
				fqn = fqn.substring(1);
			
			// May add synthetic ancestors to both the tree and the nodes table as a side effect.
			final TreeViewNode parent = findOrCreateParent(nodes, path, root, i);
			parent.add(nodes.get(fqn, i));
			nodes.get(fqn, i).setParent(parent);
		}
	}

	// Returns the node for the given parent path, creating synthetic nodes for missing levels by
	// recursing toward the root. For "East Area/Refrigeration" with no such row, it recurses on
	// "East Area", then on "", which returns root. It then creates synthetic "East Area" under
	// root and synthetic "Refrigeration" under it, registering each under its lower-cased path.
	private TreeViewNode findOrCreateParent(
			Table<String, Integer, TreeViewNode> nodes, String path,
			TreeViewNode root, int index) {
		// No path means the node hangs directly off the root.
		if (StringUtils.isEmpty(path))
			return root;
		
		// If this parent path already has a node, reuse it.
		if (nodes.containsRow(path.toLowerCase()))
			return nodes.row(path.toLowerCase()).values().iterator().next();

		// No one else has configured this, so let's push a new node based on what we know.
		
		final String[] parts = split(path);
		// Joins every segment except the last; a single-segment path yields "", which ends the
		// recursion at root.
		final String parentPath = StringUtils.join(parts, separationCharacter, 0, parts.length - 1);
		
		final TreeViewNode parent = findOrCreateParent(nodes, parentPath, root, index);
		
		// Passed to getDefaultValue, though none of the columns fetched here depend on the row.
		int row = parent.getChildCount() + 1;
		String name = parts[parts.length-1];
		TreeViewItemConfig config = new TreeViewItemConfig(
				index,
				parentPath, 
				name,
				
				(String)     getDefaultValue("icon", row),
				(Color)      getDefaultValue("background", row), 
				(Color)      getDefaultValue("foreground", row), 
				(String)     getDefaultValue("tooltip", row), 
				(Border)     getDefaultValue("border", row),
				
				name,
				(String)     getDefaultValue("selectedIcon", row),
				(Color)      getDefaultValue("selectedBackground", row),
				(Color)      getDefaultValue("selectedForeground", row),
				(String)     getDefaultValue("selectedTooltip", row),
				(Border)     getDefaultValue("selectedBorder", row)
		);
		
		// Marks the node so getDatasetIndex reports -1; its config still carries the index of the
		// row that caused it, which NATURAL_SORT_COMPARATOR uses.
		config.setSynthetic(true);
		TreeViewNode newNode = new TreeViewNode(this, config);
		
		newNode.setParent(parent);
		parent.add(newNode);
		// Registered under the triggering row index so later rows with the same parent path find
		// this node instead of creating another.
		nodes.put(path.toLowerCase(), index, newNode);
		return newNode;
	}

	private String[] split(String path) {
		// The separator is escaped because String.split takes a regular expression; the setter
		// limits it to one character.
		return path.split("\\" + separationCharacter);
	}

	// Rebuilds the node's display path in its original case, e.g. path "East Area/Process" and
	// text "Valve1" give "East Area/Process/Valve1", and an empty path gives just the text.
	private String path(TreeViewNode node) {
		if (node == null)
			return "";
		
		String p = node.getPath();		
		if (StringUtils.isEmpty(p))
			return node.getText();

		return p + getSeparationCharacter() + node.getText();
	}

	// Depth-first search for the node whose dataset index matches; synthetic nodes report -1 and
	// so are never found by a non-negative index.
	private TreeViewNode findNode(TreeViewNode node, int index) {
		if (node != null) {
			if (index == node.getDatasetIndex())
				return node;

			if (node.getChildCount() > 0) {
				final Enumeration<?> e = node.children();
				while (e.hasMoreElements()) {
					final TreeViewNode n = (TreeViewNode) e.nextElement();
					TreeViewNode tmp = findNode(n, index);
					if (tmp != null)
						return tmp;
				}
			}
		}
		return null;
	}

	// Depth-first, case-insensitive match on the full display path; if several nodes share a path,
	// the first in sorted order wins.
	private TreeViewNode findNode(TreeViewNode node, String path) {
		if (node != null) {
			final String testPath = path(node);
			if (StringUtils.equalsIgnoreCase(path, testPath))
				return node;

			if (node.getChildCount() > 0) {
				final Enumeration<?> e = node.children();
				while (e.hasMoreElements()) {
					final TreeViewNode n = (TreeViewNode) e.nextElement();
					TreeViewNode tmp = findNode(n, path);
					if (tmp != null)
						return tmp;
				}
			}
		}
		return null;
	}

	// Sorts each level's children in place, then recurses, so every level uses the same
	// comparator.
	private void sortItems(TreeViewNode node, Comparator<TreeViewNode> comparator) {
		if (node != null && node.getChildCount() > 0) {
			Collections.sort(node.children, comparator);
			final Enumeration<?> e = node.children();
			while (e.hasMoreElements()) {
				final TreeViewNode n = (TreeViewNode) e.nextElement();
				sortItems(n, comparator);
			}
		}
	}

	// Branch nodes come before leaves, then each group is ordered by display text ignoring case.
	private static Comparator<TreeViewNode> AUTO_SORT_COMPARATOR = new Comparator<TreeViewNode>() {
		@Override
		public int compare(TreeViewNode o1, TreeViewNode o2) {
			if (o1.isLeaf() == o2.isLeaf())
				return o1.toString().compareToIgnoreCase(o2.toString());
			else if (o1.isLeaf())
				return 1;
			else
				return -1;
		}
	};

	// Branch nodes come before leaves, then by config index (the dataset row order, or the
	// triggering row for a synthetic node), with text as the tie-breaker.
	private static Comparator<TreeViewNode> NATURAL_SORT_COMPARATOR = new Comparator<TreeViewNode>() {
		@Override
		public int compare(TreeViewNode o1, TreeViewNode o2) {
			if (o1.isLeaf() == o2.isLeaf()) {
				if (o1.getIndex() == o2.getIndex())
					return o1.toString().compareToIgnoreCase(o2.toString());
				else
					return new Integer(o1.getIndex()).compareTo(o2.getIndex());
			} else if (o1.isLeaf())
				return 1;
			else
				return -1;
		}
	};

	// Builds the tree path from the root down to the given node by walking up its parents.
	private static TreePath getTreePath(TreeViewNode selectedNode) {
		List<TreeViewNode> list = new ArrayList<TreeViewNode>();
		TreeViewNode node = selectedNode;
		while (node != null) {
			list.add(node);
			node = node.getParent();
		}
		Collections.reverse(list);
		return new TreePath(list.toArray());
	}

	// Reads one cell by column name and coerces it to that column's real type, falling back to
	// getDefaultValue when the cell is null, the column is absent (index exception), or coercion
	// fails. Example: a missing text column at row 2 yields "Item 3".
	private Object getValue(Dataset data, int col, int row) {
		Object obj = null;
		final String colName = COLUMN_NAMES[col];
		final Class colClass = REAL_COLUMN_CLASSES[col];
		if (data != null) {

			try {
				final Object raw = data.getValueAt(row, colName);
				if (raw != null) {
					
					// An empty string in a colour column is treated as unset rather than passed to
					// coercion.
					if (colClass == Color.class && "".equals(raw)) {
						// A blank colour falls back to the default colour instead of being coerced.
						obj = getDefaultValue(colName, row);

					} else {
						
						try {
							obj = TypeUtilities.coerce(raw, colClass);
						} catch (Exception ex) {
							Logger.getLogger(this.getClass()).warn("Unable to cast tree value for column "+colName, ex);
							obj = null;
						}
					}
				} else {
					
					obj = null;
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				// Column missing from the dataset; use the default below.
				obj = null;
			}
		}
		if (obj == null)
			obj = getDefaultValue(colName, row);
		
		return obj;
	}

	// Defaults used for missing cells and synthetic nodes. Text defaults count from 1, so row 0 is
	// "Item 1". The "default" icon value makes TreeViewNode.getIcon choose the look-and-feel or
	// component default icon. Unknown column names return null.
	public Object getDefaultValue(String col, int row) {
		if (col.equals("path"))
			return "";
		if (col.equals("text"))
			return "Item " + (row + 1);
		if (col.equals("icon"))
			return "default";
		if (col.equals("background"))
			return defaultBackground;
		if (col.equals("foreground"))
			return defaultForeground;
		if (col.equals("tooltip"))
			return null;
		if (col.equals("border"))
			return defaultBorder;
		if (col.equals("selectedText"))
			return "Item " + (row + 1);
		if (col.equals("selectedIcon"))
			return "default";
		if (col.equals("selectedBackground"))
			return defaultSelectedBackground;
		if (col.equals("selectedForeground"))
			return defaultSelectedForeground;
		if (col.equals("selectedTooltip"))
			return null;
		if (col.equals("selectedBorder"))
			return defaultSelectedBorder;
		
		return null;
	}

	@ScriptFunction
	public void expandAll() {
		expandNode(root, true);
	}

	@ScriptFunction
	public void collapseAll() {
		expandNode(root, false);
	}

	public void expandNode(TreeNode node, boolean expand) {
		_expandAll(new TreePath(node), expand);
	}
	
	/**
	 * Expands all of the children of a node to the given number of levels deep, starting from the given node.
	 * 
	 * @param rootNode The top node from which to begin expanding, based upon the given level of depth.
	 * @param levelsToExpand Denotes how many sub-levels to expand, starting from the root.  Nothing is expanded unless it is greater than 0.
	 */
	public void expandNodeForLevel(TreeNode rootNode, int levelsToExpand) {
		
		if( rootNode != null && levelsToExpand > 0 )
			_expandForLevel( new TreePath(rootNode), levelsToExpand );
		
	}
	
	// Recurses with one less level per depth and expands each path after its children; a node
	// reached with zero levels left is expanded itself but not recursed into.
	private void _expandForLevel( TreePath parent, int levelsToExpand ) {
		
		// Only recurse if we have not reached our depth to expand.
		if( levelsToExpand > 0 ) {
			
			final TreeNode node = (TreeNode) parent.getLastPathComponent();
	
			if (node.getChildCount() >= 0) {
				final Enumeration<?> e = node.children();
				
				// Recurse, if possible.
				while (e.hasMoreElements()) {
					final TreeNode n = (TreeNode) e.nextElement();
					final TreePath path = parent.pathByAddingChild(n);
					_expandForLevel(path, levelsToExpand - 1);
				}
			}
			
			tree.expandPath(parent);
		}
		// If we are at the last level to expand
		else if( levelsToExpand == 0 ) {
			tree.expandPath(parent);
		}
	}
	
	// Visits children before the node itself, so on collapse the deepest paths close first.
	private void _expandAll(TreePath parent, boolean expand) {
		final TreeNode node = (TreeNode) parent.getLastPathComponent();
		
		if (node.getChildCount() >= 0) {
			final Enumeration<?> e = node.children();
			while (e.hasMoreElements()) {
				final TreeNode n = (TreeNode) e.nextElement();
				final TreePath path = parent.pathByAddingChild(n);
				_expandAll(path, expand);
			}
		}
		
		if (expand)
			tree.expandPath(parent);
		else {
			// The root is hidden (setRootVisible false) and never collapsed, so collapseAll leaves
			// the top-level rows showing.
			if (!new TreePath(root).equals(parent))
				tree.collapsePath(parent);
		}
	}

	public Dataset getData() {
		return data;
	}

	// Must run on the event dispatch thread; calls from other threads are re-posted there and
	// rerun. The property change fires before the tree is refreshed, and update is given the
	// previous model to compare against.
	public void setData(final Dataset ds) {
		if( EventQueue.isDispatchThread() ) {
			Dataset oldDs = data;
			data = ds;
			firePropertyChange("data", oldDs, ds);
			update(ds, model);
		} else {
			EventQueue.invokeLater( new Runnable() { public void run() { PMITreeView.this.setData(ds); }} );
		}
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		setSelectedItemImpl(selectedItem, true);
	}

	public String getSelectedPath() {
		return selectedPath;
	}

	// Selects the node matching the path, ignoring case, or clears the selection when nothing
	// matches.
	public void setSelectedPath(String selectedPath) {
		setSelectedPathImpl(selectedPath, true);
	}

	// With alterSelection false only the property is updated; valueChanged uses this so that
	// handling a tree selection event does not select again. An unknown or empty path is stored as
	// "".
	private void setSelectedPathImpl(String selectedPath, boolean alterSelection) {
		final String oldPath = this.selectedPath;

		boolean valid = false;
		if (root != null && StringUtils.isNotEmpty(selectedPath)) {
			TreeViewNode tmp = findNode(root, selectedPath);
			if (tmp != null) {
				if (alterSelection)
					setSelectedNode(tmp);
				valid = true;
			}
		}
		if (!valid) {
			if (alterSelection)
				tree.clearSelection();
			selectedPath = "";
		}
		this.selectedPath = selectedPath;
		firePropertyChange("selectedPath", oldPath, selectedPath);
	}

	// Accepts only an index within the data's row range that belongs to a non-synthetic node;
	// anything else becomes -1 and, when alterSelection is true, clears the tree selection. The
	// property change event is suppressed by the component when old and new values are equal.
	public void setSelectedItemImpl(int selectedItem, boolean alterSelection) {
	
		final int oldItem = this.selectedItem;

		boolean valid = false;
		if (root != null && data != null && selectedItem >= 0 && selectedItem < data.getRowCount()) {
			final TreeViewNode tmp = findNode(root, selectedItem);
			if (tmp != null) {
				if (alterSelection)
					setSelectedNode(tmp);
				valid = true;
			}
		}
		if (!valid) {
			if (alterSelection)
				tree.clearSelection();
			selectedItem = -1;
		}
		this.selectedItem = selectedItem;
		
		firePropertyChange("selectedItem", oldItem, selectedItem);
	}

	// Selecting the node triggers valueChanged, which then updates both selectedItem and
	// selectedPath from the tree.
	private void setSelectedNode(TreeViewNode node) {
		
		tree.setSelectionPath(getTreePath(node));
	}

	@ScriptFunction
	public int[] getSelectedItems() {
		
		// Null when nothing is selected, which the size check below turns into an empty array.
		TreePath[] paths = tree.getSelectionPaths();
		List<Integer> ret = new ArrayList<Integer>(paths == null ? 0 : paths.length);
		
		if (paths != null) {
			for (TreePath path : paths) {
				final TreeViewNode node = (TreeViewNode) path.getLastPathComponent();
				
				// Synthetic nodes have no dataset index and are skipped.
				if (node.getDatasetIndex() >= 0)
					ret.add(node.getDatasetIndex());
			}
		}
		if (ret.size() == 0)
			return ArrayUtils.EMPTY_INT_ARRAY;
		
		return ArrayUtils.toPrimitive(ret.toArray(new Integer[] {ret.size()}));
	}

	@ScriptFunction
	public String[] getSelectedPaths() {
		TreePath[] paths = tree.getSelectionPaths();
		List<String> ret = new ArrayList<String>(paths == null ? 0 : paths.length);
		
		if (paths != null) {
			for (TreePath path : paths) {
				final TreeViewNode node = (TreeViewNode) path.getLastPathComponent();
				ret.add(path(node));
			}
		}
		if (ret.size() == 0)
			return ArrayUtils.EMPTY_STRING_ARRAY;
		
		return ret.toArray(new String[ret.size()]);
	}

	@ScriptFunction
	public void clearSelection() {
		tree.clearSelection();
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
		if (tree != null) {
			tree.setRowHeight(rowHeight);
			tree.repaint();
		}
	}

	public int getLineStyle() {
		return lineStyle;
	}

	// The value indexes LINE_STYLES, so it must be ANGLED, HORIZONTAL or NONE.
	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
		if (tree != null) {
			tree.putClientProperty("JTree.lineStyle", LINE_STYLES[lineStyle]);
			tree.repaint();
		}
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	// Values other than the three JTree selection modes are silently ignored.
	public void setSelectionMode(int mode) {
		if (mode == TreeSelectionModel.SINGLE_TREE_SELECTION || mode == TreeSelectionModel.CONTIGUOUS_TREE_SELECTION || mode == TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION) {
			selectionMode = mode;
			tree.getSelectionModel().setSelectionMode(mode);
		}
	}

	public boolean isAutoSort() {
		return autoSort;
	}

	// The option setters below store the value and then call update so the tree is rebuilt or
	// patched to match.
	public void setAutoSort(boolean autoSort) {
		this.autoSort = autoSort;
		update(data, model);
	}

	public boolean isAutoExpand() {
		return autoExpand;
	}

	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
		update(data, model);
	}

	/**
	 * Gets the level, starting from the root, to expand automatically on startup.  This value is ignored if auto-expansion is not enabled.
	 * @return The level of expansion that should occur on startup, if enabled.
	 */
	public int getAutoExpansionLevel() {
		return autoExpansionLevel;
	}

	/**
	 * Sets the level, starting from the root, to expand automatically on startup.  This value is ignored if auto-expansion is not enabled.
	 * @param startupExpansionLevel The level of expansion that should occur on startup, if enabled.
	 */
	public void setAutoExpansionLevel(int startupExpansionLevel) {
		this.autoExpansionLevel = startupExpansionLevel;
		update(data, model);
	}

	public boolean isShowRootHandles() {
		return showRootHandles;
	}

	public void setShowRootHandles(boolean showRootHandles) {
		this.showRootHandles = showRootHandles;
		if (tree != null) {
			tree.setShowsRootHandles(showRootHandles);
			tree.repaint();
		}
	}

	public String getSeparationCharacter() {
		return separationCharacter;
	}

	// Null or empty input is ignored, and only the first character is kept, so "::" becomes ":".
	public void setSeparationCharacter(String separationCharacter) {
		if (separationCharacter == null || separationCharacter.length() < 1)
			return;
		else {
			this.separationCharacter = separationCharacter.substring(0, 1);
			update(data, model);
		}
	}

	public Color getDefaultBackground() {
		return defaultBackground;
	}

	// Null is ignored so a row colour can always fall back to a real colour.
	public void setDefaultBackground(Color defaultBackground) {
		if (defaultBackground != null) {
			this.defaultBackground = defaultBackground;
			update(data, model);
		}
	}

	public Color getDefaultForeground() {
		return defaultForeground;
	}

	public void setDefaultForeground(Color defaultForeground) {
		if (defaultForeground != null) {
			this.defaultForeground = defaultForeground;
			update(data, model);
		}
	}

	public Border getDefaultBorder() {
		return defaultBorder;
	}

	// Border defaults accept null, unlike the colour defaults, since no border is a valid
	// appearance.
	public void setDefaultBorder(Border defaultBorder) {
		this.defaultBorder = defaultBorder;
		update(data, model);
	}

	public Color getDefaultSelectedBackground() {
		return defaultSelectedBackground;
	}

	public void setDefaultSelectedBackground(Color defaultSelectedBackground) {
		if (defaultSelectedBackground != null) {
			this.defaultSelectedBackground = defaultSelectedBackground;
			update(data, model);
		}
	}

	public Color getDefaultSelectedForeground() {
		return defaultSelectedForeground;
	}

	public void setDefaultSelectedForeground(Color defaultSelectedForeground) {
		if (defaultSelectedForeground != null) {
			this.defaultSelectedForeground = defaultSelectedForeground;
			update(data, model);
		}
	}

	public Border getDefaultSelectedBorder() {
		return defaultSelectedBorder;
	}

	public void setDefaultSelectedBorder(Border defaultSelectedBorder) {
		this.defaultSelectedBorder = defaultSelectedBorder;
		update(data, model);
	}

	public Icon getDefaultClosedIcon() {
		return defaultClosedIcon;
	}

	public Icon getDefaultLeafIcon() {
		return defaultLeafIcon;
	}

	public Icon getDefaultOpenIcon() {
		return defaultOpenIcon;
	}

	public String getDefaultLeafIconPath() {
		return defaultLeafIconPath;
	}

	// A blank path clears the override, so leaf nodes using the "default" icon revert to the
	// look-and-feel leaf icon; the icon setters below work the same way for open and closed
	// branches.
	public void setDefaultLeafIconPath(String path) {
		defaultLeafIconPath = path;
		if (StringUtils.isNotBlank(path))
			defaultLeafIcon = new PathIcon(this, path, 16, 16);
		else
			defaultLeafIcon = null;
		
		update(data, model);
	}

	public String getDefaultOpenIconPath() {
		return defaultOpenIconPath;
	}

	public void setDefaultOpenIconPath(String path) {
		defaultOpenIconPath = path;
		if (StringUtils.isNotBlank(path))
			defaultOpenIcon = new PathIcon(this, path, 16, 16);
		else
			defaultOpenIcon = null;
		
		update(data, model);
	}

	public String getDefaultClosedIconPath() {
		return defaultClosedIconPath;
	}

	public void setDefaultClosedIconPath(String path) {
		defaultClosedIconPath = path;
		if (StringUtils.isNotBlank(path))
			defaultClosedIcon = new PathIcon(this, path, 16, 16);
		else
			defaultClosedIcon = null;
		
		update(data, model);
	}
	
	// Mirrors the tree's lead selection into the two properties without touching the tree again; a
	// synthetic node gives index -1 but still a non-empty path.
	public void valueChanged(TreeSelectionEvent e) {
		
		final TreeViewNode node = (TreeViewNode) tree.getLastSelectedPathComponent();
		
		int newId;
		String newPath;
		if (node == null) {
			newId = -1;
			newPath = "";
		} else {
			newId = node.getDatasetIndex();
			newPath = path(node);
		}
		setSelectedItemImpl(newId, false);
		setSelectedPathImpl(newPath, false);
	}

	@Override
	public void initialize() {
		// 13 columns by 10 rows of designer sample data in column-major order.
		final Object[][] defaults = new Object[13][10];
		_fill(defaults, 0, "East Area/Refrigeration", "Compressor1");
		_fill(defaults, 1, "East Area/Refrigeration", "Compressor2");
		_fill(defaults, 2, "East Area/Process", "Valve1");
		_fill(defaults, 3, "East Area/Process", "Valve2");
		_fill(defaults, 4, "East Area/Process", "Valve3");
		_fill(defaults, 5, "West Area/Process", "Valve1");
		_fill(defaults, 6, "West Area/Process", "Valve2");
		_fill(defaults, 7, "West Area/Process", "Flow Meters");
		_fill(defaults, 8, "West Area/Air Handlers", "AU 1");
		_fill(defaults, 9, "West Area/Air Handlers", "AU 2");
		// The cast satisfies the constructor's parameter type; all columns are strings here, and
		// getValue coerces the colour strings back to Color when nodes are built.
		setData(new BasicDataset(COLUMN_NAMES, (Class[]) COLUMN_CLASSES, defaults));
	}

	private void _fill(Object[][] sink, int index, String path, String text) {
		// The sink is indexed [column][row].
		sink[0][index] = path;
		sink[1][index] = text;
		sink[2][index] = "default";
		// Colours are stored as their string form, matching the all-String COLUMN_CLASSES;
		// getValue coerces them back.
		sink[3][index] = TypeUtilities.toString(defaultBackground);
		sink[4][index] = TypeUtilities.toString(defaultForeground);
		
		// Tooltip
		sink[5][index] = "";
		
		// Border 
		sink[6][index] = null;
		
		// An empty selected text makes getSelectedText fall back to the normal text.
		sink[7][index] = "";
		sink[8][index] = "default";
		sink[9][index] = TypeUtilities.toString(defaultSelectedBackground);
		sink[10][index] = TypeUtilities.toString(defaultSelectedForeground);
		
		// Selected tooltip
		sink[11][index] = "";
		
		// Border 
		sink[12][index] = null;
	}

	// Node of the underlying JTree model, built from one dataset row or synthesized for a parent path
	// that has no row of its own.
	private static class TreeViewNode implements TreeNode, Iterable<TreeViewNode> {
		/**
		 * Children are kept as a plain list created on the first add; null means no children and
		 * is handled by every accessor.
		 */
		private TreeViewNode parent;
		private List<TreeViewNode> children = null;

		private PMITreeView view;
		private TreeViewItemConfig config;
		/**
		 * Icons loaded from custom paths, cached per node and dropped by setConfig.
		 */
		private Icon icon = null;
		private Icon selectedIcon = null;

		public TreeViewNode() {
			// Root node: index -1, no owning view and empty texts; it is hidden in the tree.
			this(null, new TreeViewItemConfig(-1, "", "", null, null, null, null, null, "", null, null, null, null, null));
		}

		public TreeViewNode(PMITreeView view, TreeViewItemConfig config) {
			this.view = view;
			this.config = config;
		}

		public void setParent(TreeViewNode parent) {
			this.parent = parent;
		}

		public void add(TreeViewNode node) {
			if (children == null)
				children = new ArrayList<TreeViewNode>();
			children.add(node);
		}

		public void clearChildren() {
			if( children != null )
				children.clear();
		}
		
		// TreeNode interface implementation
		public Enumeration<? extends TreeNode> children() {
			if (children == null)
				return Collections.enumeration(Collections.<TreeNode>emptyList());
			
			return Collections.enumeration(children);
		}

		/**
		 * A node allows children only once it has some, so a node reports allowing children
		 * exactly when it is not a leaf.
		 */
		public boolean getAllowsChildren() {
			return children != null && children.size() > 0;
		}

		public TreeNode getChildAt(int childIndex) {
			if (children == null)
				return null;

			return children.get(childIndex);
		}

		public int getChildCount() {
			if (children == null)
				return 0;
			return children.size();
		}

		public int getIndex(TreeNode node) {
			if (children == null)
				return -1;
			return children.indexOf(node);
		}

		public TreeViewNode getParent() {
			return parent;
		}

		public boolean isLeaf() {
			return !(children != null && children.size() > 0);
		}

		public int getIndex() {
			return config.getIndex();
		}

		public int getDatasetIndex() {
			// Synthetic nodes and the root report -1, so they never map to a dataset row.
			if (!config.synthetic && config.getIndex() >= 0)
				return config.getIndex();
			return -1;
		}

		//		How to display a human-readable representation of this object.
		public String toString() {
			return toString(false);
		}

		public String toString(boolean selected) {
			if (selected)
				return config.getSelectedText();
			return config.getText();
		}

		public String getPath() {
			return config.getPath();
		}

		public String getText() {
			return config.getText();
		}

		public void setConfig(TreeViewItemConfig config) {
			if( config != null ) {
				this.config = config;
				// Drop the cached icons
				this.icon = null;
				this.selectedIcon = null;
			}
		}

		public TreeViewItemConfig getConfig() {
			return config;
		}

		/**
		 * The string "default" picks the leaf, open or closed icon by node state, preferring the
		 * component's overrides over the look-and-feel ones. A blank string means no icon. Any
		 * other string is loaded once as a 16 by 16 PathIcon and cached separately for selected
		 * and unselected states.
		 */
		public Icon getIcon(boolean selected, boolean expanded) {
			Icon retIcon;

			// The icon string as a path/URL
			String path = selected ? config.getSelectedIcon() : config.getIcon();
			if (StringUtils.isBlank(path))
				retIcon = null;
			
			else if ("default".equals(path)) {
				
				if (isLeaf()) {
					
					// Leaf logic, with respect to View default, or Swing default icon
					if (view.getDefaultLeafIcon() != null)
						retIcon = view.getDefaultLeafIcon();
					else
						retIcon = UIManager.getIcon("Tree.leafIcon");
				} else if (expanded) {
					
					if (view.getDefaultOpenIcon() != null)
						retIcon = view.getDefaultOpenIcon();
					else
						retIcon = UIManager.getIcon("Tree.openIcon");
				} else if (view.getDefaultClosedIcon() != null)
					retIcon = view.getDefaultClosedIcon();
				else
					retIcon = UIManager.getIcon("Tree.closedIcon");
			} else {
				
				// Custom icon
				Icon icon = selected ? selectedIcon : this.icon;
				
				// Nodes without a view, such as the root, cannot load custom icons and return
				// null.
				if (icon == null && view != null) {
					icon = new PathIcon(view, path, 16, 16);
					if (selected)
						selectedIcon = icon;
					else
						this.icon = icon;
				}
				retIcon = icon;
			}
			return retIcon;
		}

		public Color getBackground(boolean selected) {
			if (selected)
				return config.getSelectedBackground();
			return config.getBackground();
		}

		public Color getForeground(boolean selected) {
			if (selected)
				return config.getSelectedForeground();
			return config.getForeground();
		}

		/**
		 * An empty tooltip falls back to the node text, so every row shows a tooltip once the tree
		 * is registered with ToolTipManager.
		 */
		public String getToolTip(boolean selected) {
			if (selected)
				return StringUtils.isEmpty(config.getSelectedToolTip()) ? config.getSelectedText() : config.getSelectedToolTip();
			else
				return StringUtils.isEmpty(config.getToolTip()) ? config.getText() : config.getToolTip();
		}

		public Border getBorder(boolean selected) {
			if (selected)
				return config.getSelectedBorder();
			return config.getBorder();
		}

		// Nodes compare equal when their config indexes match.
		public boolean equals(TreeViewNode o) {
			return getIndex() == o.getIndex();
		}

		// Depth-first iterator over all descendants; this node itself is not returned.
		public Iterator iterator() {
			if (children == null)
				return new TreeNodeCompositeIterator(new ArrayList<TreeViewNode>().iterator());
			return new TreeNodeCompositeIterator(children.iterator());
		}
	}

	// Preorder walk over nested child lists kept as a stack of iterators. For children A (with
	// child a1) and B it yields A, a1, B.
	private static class TreeNodeCompositeIterator implements Iterator {
		Stack stack = new Stack();

		public TreeNodeCompositeIterator(Iterator<?> iterator) {
			stack.push(iterator);
		}

		public Object next() {
			if (hasNext()) {
				final Iterator iterator = (Iterator) stack.peek();
				final TreeViewNode node = (TreeViewNode) iterator.next();
				// After a node is returned, its children's iterator goes on top, so they are
				// visited before the node's later siblings.
				if (node.children != null && node.children.size() > 0)
					stack.push(node.children.iterator());
				return node;
			} else {
				return null;
			}
		}

		public boolean hasNext() {
			if (stack.empty())
				return false;

			final Iterator iterator = (Iterator) stack.peek();
			if (iterator == null)
				return false;

			// Exhausted iterators are popped and the next one down is checked, so hasNext is true
			// only while some level has nodes left.
			if (!iterator.hasNext()) {
				stack.pop();
				return hasNext();
			}
			return true;
		}

		public void remove() {
			// Removal is ignored.
		}
	}

	// Renders each node with its own config instead of the look-and-feel colours.
	private class TreeViewRenderer extends DefaultTreeCellRenderer {
		public TreeViewRenderer() {
			super();
		}

		/**
		 * The label's background follows the tree's, falling back to white before the tree exists.
		 */
		@Override
		public Color getBackground() {
			if (tree != null)
				return tree.getBackground();
			else
				return Color.white;
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			
			final TreeViewNode node = (TreeViewNode) value;
			// selected is the field set by the superclass call just above, so the superclass must
			// run first.
			setText(node.toString(selected));
			
			setIcon(node.getIcon(selected, expanded));
			// Both background colours are set from the node, so a selected row shows the node's
			// selected background instead of the look-and-feel highlight.
			setBackgroundNonSelectionColor(node.getBackground(selected));
			setBackgroundSelectionColor(node.getBackground(selected));
			setForeground(node.getForeground(selected));
			setToolTipText(node.getToolTip(selected));
			setBorder(node.getBorder(selected));
			return this;
		}
	}

	// Deferred with invokeLater so the expansion runs after pending events, such as a posted
	// setData, have been handled.
	@Override
	protected void onStartup() {
		super.onStartup();
		
		// Run the start-up expansion after the pending events have been handled.
		EventQueue.invokeLater( new Runnable() {public void run() {
			if( PMITreeView.this.isAutoExpand() ) {
				
				// If a start-up expansion level is specified, expand only to that level
				if( autoExpansionLevel > 0 )
					PMITreeView.this.expandNodeForLevel(PMITreeView.this.root, autoExpansionLevel);
				else
					PMITreeView.this.expandAll();
				
			}
		}});
		
	}

	// Display values for one node, compared by structurallyEqual to decide between patching nodes
	// and rebuilding.
	public static class TreeViewItemConfig {
		private String path;
		private String text;
		private String icon;
		private Color background;
		private Color foreground;
		private String toolTip;
		private Border border;
		private String selectedText;
		private String selectedIcon;
		private Color selectedBackground;
		private Color selectedForeground;
		private String selectedToolTip;
		private Border selectedBorder;
		private int index;
		/**
		 * Set only for parent nodes created by findOrCreateParent.
		 */
		private boolean synthetic = false;

		public void setPath(String path) {
			this.path = path;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void setBackground(Color background) {
			this.background = background;
		}

		public void setForeground(Color foreground) {
			this.foreground = foreground;
		}

		public void setToolTip(String toolTip) {
			this.toolTip = toolTip;
		}

		public void setBorder(Border border) {
			this.border = border;
		}

		public void setSelectedText(String selectedText) {
			this.selectedText = selectedText;
		}

		public void setSelectedIcon(String selectedIcon) {
			this.selectedIcon = selectedIcon;
		}

		public void setSelectedBackground(Color selectedBackground) {
			this.selectedBackground = selectedBackground;
		}

		public void setSelectedForeground(Color selectedForeground) {
			this.selectedForeground = selectedForeground;
		}

		public void setSelectedToolTip(String selectedToolTip) {
			this.selectedToolTip = selectedToolTip;
		}

		public void setSelectedBorder(Border selectedBorder) {
			this.selectedBorder = selectedBorder;
		}

		public void setSynthetic(boolean b) {
			this.synthetic = b;
		}

		public TreeViewItemConfig(
				int index,
				String path, 
				String text, 
				String icon, 
				Color background, 
				Color foreground, 
				String toolTip, 
				Border border, 
				String selectedText, 
				String selectedIcon, 
				Color selectedBackground, 
				Color selectedForeground, 
				String selectedToolTip,
				Border selectedBorder) {

			this.index = index;

			this.path = path;
			this.text = text;
			this.icon = icon;
			this.background = background;
			this.foreground = foreground;
			this.toolTip = toolTip;
			this.border = border;

			this.selectedText = selectedText;
			this.selectedIcon = selectedIcon;
			this.selectedBackground = selectedBackground;
			this.selectedForeground = selectedForeground;
			this.selectedToolTip = selectedToolTip;
			this.selectedBorder = selectedBorder;
		}

		/**
		 * Borders are left out, which keeps the hash consistent with equals, where borders are
		 * compared only by their description.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((background == null) ? 0 : background.hashCode());
			result = prime * result + ((foreground == null) ? 0 : foreground.hashCode());
			result = prime * result + ((icon == null) ? 0 : icon.hashCode());
			result = prime * result + index;
			result = prime * result + (synthetic ? 1 : 0);
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			result = prime * result + ((selectedBackground == null) ? 0 : selectedBackground.hashCode());
			result = prime * result + ((selectedForeground == null) ? 0 : selectedForeground.hashCode());
			result = prime * result + ((selectedIcon == null) ? 0 : selectedIcon.hashCode());
			result = prime * result + ((selectedText == null) ? 0 : selectedText.hashCode());
			result = prime * result + ((selectedToolTip == null) ? 0 : selectedToolTip.hashCode());
			result = prime * result + ((text == null) ? 0 : text.hashCode());
			result = prime * result + ((toolTip == null) ? 0 : toolTip.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final TreeViewItemConfig other = (TreeViewItemConfig) obj;
			if (background == null) {
				if (other.background != null)
					return false;
			} else if (!background.equals(other.background))
				return false;
			if (foreground == null) {
				if (other.foreground != null)
					return false;
			} else if (!foreground.equals(other.foreground))
				return false;
			if (icon == null) {
				if (other.icon != null)
					return false;
			} else if (!icon.equals(other.icon))
				return false;
			if (index != other.index)
				return false;
			if (synthetic != other.synthetic)
				return false;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			if (selectedBackground == null) {
				if (other.selectedBackground != null)
					return false;
			} else if (!selectedBackground.equals(other.selectedBackground))
				return false;
			if (selectedForeground == null) {
				if (other.selectedForeground != null)
					return false;
			} else if (!selectedForeground.equals(other.selectedForeground))
				return false;
			if (selectedIcon == null) {
				if (other.selectedIcon != null)
					return false;
			} else if (!selectedIcon.equals(other.selectedIcon))
				return false;
			if (selectedText == null) {
				if (other.selectedText != null)
					return false;
			} else if (!selectedText.equals(other.selectedText))
				return false;
			if (selectedToolTip == null) {
				if (other.selectedToolTip != null)
					return false;
			} else if (!selectedToolTip.equals(other.selectedToolTip))
				return false;
			if (text == null) {
				if (other.text != null)
					return false;
			} else if (!text.equals(other.text))
				return false;
			if (toolTip == null) {
				if (other.toolTip != null)
					return false;
			} else if (!toolTip.equals(other.toolTip))
				return false;
			// Borders are compared by description, so two LineBorders with the same colour are
			// equal whatever their thickness.
			if (border == null) {
				if (other.border != null)
					return false;
			} else {
				if (!getBorderDesc(border).equals(getBorderDesc(other.border)))
					return false;
			}
			if (selectedBorder == null) {
				if (other.selectedBorder != null)
					return false;
			} else if (!getBorderDesc(selectedBorder).equals(getBorderDesc(other.selectedBorder)))
				return false;
			return true;
		}

		/**
		 * Reduces a border to a short description of its kind plus a few properties; any border
		 * type not listed here becomes "Other Border".
		 */
		private String getBorderDesc(Border b) {
			if (b == null)
				return "No Border";

			if (b instanceof LineBorder) {
				Color lineColor = ((LineBorder) b).getLineColor();
				if (lineColor != null)
					return "Line Border" + ((LineBorder) b).getLineColor().toString();
				else
					return "Line Border No Color";
			}

			if (b instanceof EtchedBorder) {
				EtchedBorder bor = (EtchedBorder) b;
				return "Etched (" + (bor.getEtchType() == EtchedBorder.LOWERED ? "Lowered)" : "Raised)");
			}
			// Checked before BevelBorder because SoftBevelBorder is a subclass of it and would
			// otherwise be reported as a plain bevel.
			if (b instanceof SoftBevelBorder) {
				SoftBevelBorder bor = (SoftBevelBorder) b;
				return "Soft Bevel (" + (bor.getBevelType() == BevelBorder.LOWERED ? "Lowered)" : "Raised)");
			}
			if (b instanceof BevelBorder) {
				BevelBorder bor = (BevelBorder) b;
				return "Bevel (" + (bor.getBevelType() == BevelBorder.LOWERED ? "Lowered)" : "Raised)");
			}

			// Only a compound of two bevel borders gets its own description; other compounds fall
			// through to the checks below.
			if (b instanceof CompoundBorder) {
				if (((CompoundBorder) b).getOutsideBorder() instanceof BevelBorder && ((CompoundBorder) b).getInsideBorder() instanceof BevelBorder) {
					return "Bevel (Double)";
				}
			}

			if (b instanceof TitledBorder) {
				return "Titled Border";
			}
			if (b instanceof MatteBorder) {
				return "Matte Border";
			}
			if (b instanceof ButtonBorder) {
				return "Button Border";
			}
			if (b instanceof FieldBorder) {
				return "Field Border";
			}
			return "Other Border";
		}

		public String getPath() {
			return path;
		}

		public String getText() {
			return text;
		}

		public String getIcon() {
			return icon;
		}

		public Color getBackground() {
			return background;
		}

		public Color getForeground() {
			return foreground;
		}

		public String getToolTip() {
			return toolTip;
		}

		public Border getBorder() {
			return border;
		}

		/**
		 * A blank selected text falls back to the normal text, so a selected row never goes empty.
		 */
		public String getSelectedText() {
			return StringUtils.isBlank(selectedText) ? getText() : selectedText;
		}

		public String getSelectedIcon() {
			return selectedIcon;
		}

		public Color getSelectedBackground() {
			return selectedBackground;
		}

		public Color getSelectedForeground() {
			return selectedForeground;
		}

		public String getSelectedToolTip() {
			return selectedToolTip;
		}

		public Border getSelectedBorder() {
			return selectedBorder;
		}

		public int getIndex() {
			return index;
		}
	}

	// Null is ignored; once the tree exists the colour goes to the tree, which paints it behind
	// the transparent scroll pane.
	@Override
	public void setBackground(Color bg) {
		if (bg != null) {
			if (tree != null)
				tree.setBackground(bg);
			else
				super.setBackground(bg);
		}
	}

	public Color getBackground() {
		return tree == null ? super.getBackground() : tree.getBackground();
	}

	@Override
	public void setFont(Font font) {
		// Applied to both the tree, which draws the rows, and this component, so getFont reports
		// the same font.
		if (font != null) {
			if (tree != null)
				tree.setFont(font);
			super.setFont(font);
		}
	}

	// Replaces the plain enabled property, as the class annotation's rename records.
	private boolean componentEnabled = true;

	@Override
	public boolean isComponentEnabled() {
		return componentEnabled;
	}

	@Override
	public void setComponentEnabled(boolean componentEnabled) {
		this.componentEnabled = componentEnabled;
		evaluateEnabled();
	}

	@Override
	public void evaluateEnabled() {
		// The tree is enabled only when the component is enabled and the
		// "vision-disabled-permissions" client property is not Boolean.TRUE.
		tree.setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
	}

}

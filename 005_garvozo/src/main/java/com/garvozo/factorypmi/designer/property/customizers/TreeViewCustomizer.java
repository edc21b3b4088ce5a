package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMITreeView;
import com.garvozo.factorypmi.designer.property.editors.bb.BorderChooser;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingBorderEditor;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.table.ArbitraryEditorTableCellRenderer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class TreeViewCustomizer extends JPanel implements VisionCustomizer {
    public static final String VALUE_NAME = "Tree View Customizer";
    public static final String VALUE_COMMAND = "treeview-cust-cmd";
    public static final Integer VALUE_MNEMONIC = null;
    public static final String VALUE_SHORT_DESCRIPTION = "Opens the customizer for the selected tree view.";
    public static final String VALUE_ACCEL_KEYSTROKE = null;
    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(TreeViewCustomizer.class,
        VALUE_NAME, VALUE_COMMAND, VALUE_MNEMONIC,
        VALUE_SHORT_DESCRIPTION,
        VALUE_ACCEL_KEYSTROKE);

    List<PMITreeView> trees;
    JTable table = new JTable();
    TreeViewTableModel tableModel;

    public TreeViewCustomizer() {

        super(new BorderLayout());
        // With auto-resize off, the columns keep their widths and the scroll pane scrolls
        // horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setDefaultRenderer(Color.class, ColorEditor.createTableCellRenderer());
        table.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());
        // Borders are rendered and edited with the same value-editor type, so a cell looks the
        // same whether or not it is being edited.
        table.setDefaultRenderer(Border.class, new ArbitraryEditorTableCellRenderer(new StyleCustomizer.BorderValueEditor(new SwingBorderEditor())));
        table.setDefaultEditor(Border.class, new StyleCustomizer.BorderValueEditor(new SwingBorderEditor()));

        Action add = new AbstractAction("Add", IconUtil.getIcon("add2")) {
            public void actionPerformed(ActionEvent e) {
                doAdd();
            }
        };

        Action del = new AbstractAction("Delete", IconUtil.getIcon("delete2")) {
            public void actionPerformed(ActionEvent e) {
                doDel();
            }
        };

        Action up = new AbstractAction("Move Up", IconUtil.getIcon("arrow_up_green")) {
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        };

        Action down = new AbstractAction("Move Down", IconUtil.getIcon("arrow_down_green")) {
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        };

        del.setEnabled(false);
        up.setEnabled(false);
        down.setEnabled(false);

        // Delete and move actions are only enabled while some row is selected. The move actions
        // still refuse at the edges through the model's checks.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean en = table.getSelectedRow() != -1;
                del.setEnabled(en);
                up.setEnabled(en);
                down.setEnabled(en);
            }
        });

        JToolBar tbar = new JToolBar(JToolBar.VERTICAL);
        tbar.setFloatable(false);
        tbar.setRollover(true);
        tbar.add(createTBarBtn(add));
        tbar.add(createTBarBtn(del));
        tbar.add(createTBarBtn(up));
        tbar.add(createTBarBtn(down));

        add(new BalloonTipLabel("<html><p>For each item, define its path value, and configure its " +
            "selected and unselected appearance.</p>"), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(tbar, BorderLayout.EAST);

        setBorder(new EmptyBorder(0, 5, 0, 5));
        setPreferredSize(new Dimension(700, 300));
    }

    /**
     * Toolbar buttons show only the icon. The action's name moves to the tooltip, and the buttons
     * are not focusable, so clicking one does not take focus from the table.
     */
    private AbstractButton createTBarBtn(Action action) {
        final PMIButton btn = new PMIButton();
        btn.setAction(action);
        btn.setToolTipText((String) action.getValue(AbstractAction.NAME));
        btn.setFocusable(false);
        btn.setText("");
        btn.setPreferredSize(new Dimension(20, 20));
        return btn;
    }

    public boolean externalScroll() {
        return false;
    }

    private void doAdd() {
        tableModel.insert();
    }

    private void doDel() {
        stopTableEditing();
        tableModel.delete(table.getSelectedRows());
    }

    /**
     * Ends any in-progress cell edit so its value lands on the row it was started on. If the
     * editor rejects its value, the edit is discarded.
     */
    private void stopTableEditing() {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    /**
     * The model sorts this same array in place, so after a successful move each entry is bumped by
     * one and reselected. The data-changed event clears the selection, and without this the moved
     * rows would no longer be highlighted.
     */
    private void moveUp() {
        stopTableEditing();
        int[] rows = table.getSelectedRows();

        if (tableModel.moveUp(rows)) {
            for (int i = 0; i < rows.length; i++) {
                rows[i]--;
            }
            table.clearSelection();
            for (int i = 0; i < rows.length; i++) {
                table.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
            }
        }
    }

    /**
     * Same as moveUp, but selected indices move one row down after the model swap succeeds.
     */
    private void moveDown() {
        stopTableEditing();
        int[] rows = table.getSelectedRows();

        if (tableModel.moveDown(rows)) {
            for (int i = 0; i < rows.length; i++) {
                rows[i]++;
            }
            table.clearSelection();
            for (int i = 0; i < rows.length; i++) {
                table.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
            }
        }
    }

    public void cancel() {
    }

    /**
     * Only PMITreeView beans are kept. A null list, or one with no trees, throws. The table is
     * seeded from the first tree alone, but tryCommit writes to every tree.
     */
    public void setObjects(List beans) {


        trees = null;
        if (beans != null) {
            trees = new ArrayList<PMITreeView> (beans.size());
            for (Object obj: beans) {
                if (obj instanceof PMITreeView) {
                    trees.add((PMITreeView) obj);
                }
            }
        }

        if (trees == null || trees.size() < 1) throw new IllegalArgumentException("Cannot customize nothing!");
        // A fresh model replaces the old one, so any earlier unsaved table edits are dropped.
        tableModel = new TreeViewTableModel(trees.get(0), setupNodes());

        // Clearing the selection before swapping models keeps old row indices from pointing into
        // the new list.
        table.clearSelection();
        table.setModel(tableModel);


    }

    /**
     * Reads the initial values from the first tree in the list and sets them up in the table
     */
    private List<PMITreeView.TreeViewItemConfig> setupNodes() {
        List<PMITreeView.TreeViewItemConfig> config = new ArrayList<PMITreeView.TreeViewItemConfig> ();
        PMITreeView tree = trees.get(0);

        Dataset data = tree.getData();

        /*
         * If the data is null, no items are set up
         */
        if (data != null) {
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
        	    config.add(new PMITreeView.TreeViewItemConfig(i, path, text, icon, background, foreground, tooltip, border,
        		selectedText, selectedIcon, selectedBackground, selectedForeground, selectedTooltip, selectedBorder));
            }
        }
        return config;
    }

    /**
     * Reads a value from the dataset, coerced to the class of the column
     * @param data - the dataset to work with
     * @param col - the column to pull from
     * @param row - the row in the column
     * @return The object from the dataset. If no value is set, returns the default object for it.
     */
    private Object getValue(Dataset data, int col, int row) {

        /*
         * The following looks to see if there is any data in the dataset that needs to be used.
         * If there is nothing usable there, the default value of the tree for that index is used.
         */

        /* First see if the value is set at all */
        Object obj = null;
        // Columns are looked up by name, not by position, so a dataset with reordered or missing
        // columns still loads. The col index only picks the expected name and class.
        String colName = PMITreeView.COLUMN_NAMES[col];
        Class colClass = PMITreeView.REAL_COLUMN_CLASSES[col];
        if (data != null) {
            List<String> allColumns = data.getColumnNames();
            if(allColumns.contains(colName)) {
                int index = data.getColumnIndex(colName);
                if (data.getValueAt(row, index) != null) {
                    try {
                        // Coerced to REAL_COLUMN_CLASSES, which are the classes the table edits.
                        // The stored dataset uses COLUMN_CLASSES instead; see configToDataSet.
                        obj = TypeUtilities.coerce(data.getValueAt(row, index), colClass);
                    } catch (Exception e) {
                        obj = null;
                    }
                } else /* value is null */ {
                    obj = null;
                }
            } else /* column doesn't exist */ {
                obj = null;
            }
        }

        /*
         * Now if we never found a value, get the default value for this
         */
        if (obj == null) {
            obj = (Object) (trees.get(0)).getDefaultValue(colName, row);
        }

        return obj;
    }

    public void setObject(Object bean) {
        setObjects(Arrays.asList(bean));
    }

    public void setOwner(JDialog dlg) {
        dlg.setTitle(VALUE_NAME);
    }

    /**
     * This check is case-insensitive, unlike the exact contains() lookup in getValue. A null name
     * or null dataset counts as not found.
     */
    private boolean dataSetHasColumnName(String colName, Dataset dataSet) {
        if (dataSet == null || colName == null) {
            return false;
        }
        List<String> list = dataSet.getColumnNames();
        ArrayList<String> columnNamesLowercase = new ArrayList<String>(list.size());
        for (int i = 0; i < list.size(); i++) {
            columnNamesLowercase.add(list.get(i).toLowerCase());
        }
        int col = columnNamesLowercase.indexOf(colName.toLowerCase());
        if (col == -1) {
            return false;
        }
        return true;
    }
    
    /** Adds a column to a dataset, given an input dataset to pull from.
     * @param newDatasetIndex - The index of the column in the input dataset, and of the new column in the new dataset
     * @param inputDataset - The dataset to pull the column from
     * @param datasetToAddCol - The current dataset to add the column to
     * @return A new dataset with the contents of datasetToAddCol and the new column inserted at newDatasetIndex.
     */
    public Dataset addColumnToData (int newDatasetIndex, Dataset inputDataset, Dataset datasetToAddCol) {
	/* 
	 * First get the column names and types to create the new dataset
	 * Then add in the new one from input
	 */
	List<String> columnNames = new ArrayList<String>(datasetToAddCol.getColumnNames());
	List<Class<?>> columnTypes = new ArrayList<Class<?>> (datasetToAddCol.getColumnTypes());
		
	int oldDatObjectsColumns = datasetToAddCol.getColumnCount();
	int oldDatObjectRows = datasetToAddCol.getRowCount();
	int inputDatasetRows = inputDataset.getRowCount();
	int inputDatasetCols = inputDataset.getColumnCount();
		
	/* Add in the column to the names and the types arrayList from the inputDataset */
	columnNames.add(newDatasetIndex, inputDataset.getColumnName(newDatasetIndex));
	columnTypes.add(newDatasetIndex, inputDataset.getColumnType(newDatasetIndex));
		
	BasicDataset newDataset = new BasicDataset(columnNames, columnTypes);
	Object[][] newDatObjects = new Object[oldDatObjectsColumns + 1][oldDatObjectRows];
		
		
			
	/* If the column is within the input dataset */
	if (newDatasetIndex < inputDatasetCols) {
                int i = 0;
                /* Copy over old stuff before new column location */
		for (i = 0; i < newDatasetIndex && i < oldDatObjectsColumns; i++) {
                    for (int j = 0; j < oldDatObjectRows; j++) {
                        newDatObjects[i][j] = datasetToAddCol.getValueAt(j, i);
                    }
                }
                /* Now add in the column in question */
                for (int j = 0, end = Math.min(oldDatObjectRows, inputDatasetRows); j < end ; j++) {
                    newDatObjects[newDatasetIndex][j] = inputDataset.getValueAt(j, newDatasetIndex);
                }
                /* Now add the rest of the columns, each shifted one column index over */
                for (i = newDatasetIndex + 1; i <= oldDatObjectsColumns; i++) {
                    for (int j = 0; j < oldDatObjectRows; j++) {
                        newDatObjects[i][j] = datasetToAddCol.getValueAt(j, (i-1));
                    }
                }
            }
        newDataset.setDataDirectly(newDatObjects);
	/* Return the new dataset */
	return newDataset;
    } 
        
        
    /**
     * This method will go through and make sure that any columns of d1 that are missing
     * in d2 are added to the data of d2.
     * @param d1 - The dataset whose columns must be present
     * @param d2 - The dataset to check and extend
     * @return the dataset with the added columns incorporated.
     */
    private Dataset makeSureD2DatasetIsValid(Dataset d1, Dataset d2) {
        Dataset returnDataset = d2;
        if (d1 == null || d2 == null) {
            return d2;
        }
        List<String> columnNames = d1.getColumnNames();
        for (int col = 0; col < columnNames.size(); col++) {
            String columnName = columnNames.get(col);
            if (!dataSetHasColumnName(columnName, d2)) {
                /* The column is missing, so insert it at the same index it has in d1 */
                returnDataset = addColumnToData (col, d1, returnDataset);
            }
        }
        return returnDataset;
    }

    public boolean tryCommit() {
        // Pushes any in-progress cell edit into configList before it is serialized. If the editor
        // rejects its value, the edit is discarded, not committed.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            table.getCellEditor().cancelCellEditing();
        }

        Dataset customizerData = configToDataSet(tableModel.configList);
        for (PMITreeView tree: trees) {
            /* Tweak the customizer data to make sure it's compatible */
            Dataset treeData = tree.getData();
                // customizerData is reassigned on each pass, so columns added for one tree carry
                // over to the trees after it. Every tree gets the same accumulated dataset.
                customizerData = makeSureD2DatasetIsValid (treeData, customizerData);
            tree.setData(customizerData);
        }
        return true;
    }

    /**
     * Writes one row per item, with the 13 columns in COLUMN_NAMES order. Colors are stored as
     * strings and borders as border strings, so setupNodes and getValue must coerce them back into
     * Color and Border objects.
     */
    public Dataset configToDataSet(java.util.List<PMITreeView.TreeViewItemConfig> config) {
        BasicDataset data = new BasicDataset();

        List<String> names = new ArrayList<String>(Arrays.asList(PMITreeView.COLUMN_NAMES));
        data.setColumnNames(names);

        List<Class<?>> types = new ArrayList<Class<?>> (Arrays.asList(PMITreeView.COLUMN_CLASSES));
        data.setColumnTypes(types);

        // Column-major storage is used here, [13 columns][item count]. An empty config gives a
        // dataset with the columns and no rows.
        data.setDataDirectly(new Object[13][config.size()]);
        for (int i = 0; i < config.size(); i++) {
        	PMITreeView.TreeViewItemConfig cfg = config.get(i);
        	data.setValueAt(i, 0, cfg.getPath());
        	data.setValueAt(i, 1, cfg.getText());
        	data.setValueAt(i, 2, cfg.getIcon());
        	data.setValueAt(i, 3, TypeUtilities.coerce(cfg.getBackground(), String.class));
        	data.setValueAt(i, 4, TypeUtilities.coerce(cfg.getForeground(), String.class));
        	data.setValueAt(i, 5, cfg.getToolTip());
        	data.setValueAt(i, 6, BorderChooser.getBorderString(cfg.getBorder()));
        	data.setValueAt(i, 7, cfg.getSelectedText());
        	data.setValueAt(i, 8, cfg.getSelectedIcon());
        	data.setValueAt(i, 9, TypeUtilities.coerce(cfg.getSelectedBackground(), String.class));
        	data.setValueAt(i, 10, TypeUtilities.coerce(cfg.getSelectedForeground(), String.class));
        	data.setValueAt(i, 11, cfg.getSelectedToolTip());
        	data.setValueAt(i, 12, BorderChooser.getBorderString(cfg.getSelectedBorder()));
        }

        return data;
    }

    // ==================================== Inner Classes =====================================

    private static class TreeViewTableModel extends AbstractTableModel {

    	// A list of configuration objects that determine the properties for each item
        List<PMITreeView.TreeViewItemConfig> configList;

        // used for getting default values
        PMITreeView tree;

        /**
         * constructor for the treeViewTable model
         * @param tree - The tree to get the default values from
         * @param config - the configuration for the items in the treeview
         */
        TreeViewTableModel(PMITreeView tree, java.util.List<PMITreeView.TreeViewItemConfig> config) {
            this.tree = tree;
            configList = config;
        }

        /**
         * Every value comes from the tree's defaults for the index the new row will take, which is
         * the list size before the add.
         */
        public void insert() {

        	String path = (String) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[0], configList.size());
        	String text = (String) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[1], configList.size());
        	String icon = (String) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[2], configList.size());
        	Color background = (Color) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[3], configList.size());
        	Color foreground = (Color) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[4], configList.size());
        	String tooltip = (String) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[5], configList.size());
        	Border border = (Border) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[6], configList.size());

        	String selectedText = (String) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[7], configList.size());
            String selectedIcon = (String) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[8], configList.size());
            Color selectedBackground = (Color) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[9], configList.size());
        	Color selectedForeground = (Color) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[10], configList.size());
        	String selectedTooltip = (String) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[11], configList.size());
        	Border selectedBorder = (Border) tree.getDefaultValue(PMITreeView.COLUMN_NAMES[12], configList.size());

            configList.add(new PMITreeView.TreeViewItemConfig(configList.size(), path, text, icon,
            	background, foreground, tooltip, border, 
            	selectedText, selectedIcon, selectedBackground, selectedForeground, selectedTooltip, selectedBorder));

            fireTableRowsInserted(configList.size() - 1, configList.size() - 1);
        }

        /**
         * Rows are removed from the highest index down, so each removal leaves the indices still
         * to be removed unchanged. Null or empty input is a no-op.
         */
        public void delete(int[] rows) {
            if (rows == null || rows.length == 0) {
                return;
            }
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                configList.remove(rows[i]);
            }
            fireTableDataChanged();
        }

        /**
         * Swaps each selected row with the one above it, in ascending order, so a block of
         * adjacent rows moves up together. For example, rows {2,3}: swapping 1 and 2, then 2 and
         * 3, leaves the block at 1..2 with the old row 1 now at 3. Returns false, with nothing
         * changed, on null or empty input or when row 0 is selected.
         */
        public boolean moveUp(int[] rows) {
            // Can't move up if we're at the top
            if (rows == null || rows.length <= 0 || contains(rows, 0)) {
                return false;
            }
            // Ascending order is needed: the sweep relies on each lower row having already moved
            // before the row below it is handled.
            Arrays.sort(rows);
            for (int i=0; i<rows.length; ++i) {
                int idx = rows[i];
                assert idx > 0;
                PMITreeView.TreeViewItemConfig a = configList.get(idx - 1);
                PMITreeView.TreeViewItemConfig b = configList.get(idx);
                configList.set(idx - 1, b);
                configList.set(idx, a);
            }
            fireTableDataChanged();
            return true;
        }

        private boolean contains(int[] arr, int x) {
            for (int i=0; i<arr.length; ++i) {
                if (arr[i] == x) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Mirror of moveUp. It is refused when the last row is selected, and it walks from the
         * highest row down so adjacent selected rows shift together without overtaking each other.
         */
        public boolean moveDown(int[] rows) {
            // Can't move down if we're at the bottom
            if (rows == null || rows.length <= 0 || contains(rows, configList.size() - 1)) {
                return false;
            }
            Arrays.sort(rows);
            for (int i=rows.length-1; i>=0; --i) {
                int idx = rows[i];
                assert idx < configList.size() - 1;
                PMITreeView.TreeViewItemConfig a = configList.get(idx + 1);
                PMITreeView.TreeViewItemConfig b = configList.get(idx);
                configList.set(idx + 1, b);
                configList.set(idx, a);
            }
            fireTableDataChanged();
            return true;
        }

        public Class<?> getColumnClass(int col) {
            return PMITreeView.REAL_COLUMN_CLASSES[col];
        }

        public String getColumnName(int col) {
            return PMITreeView.COLUMN_NAMES[col];
        }

        /**
         * Every cell can be edited, including the path.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

		/**
		 * A write to a row at or past the end of the list is ignored. Each column index casts the
		 * value to that column's real class.
		 */
		public void setValueAt(Object value, int row, int col) {
            if (row < configList.size()) {
            	PMITreeView.TreeViewItemConfig c = configList.get(row);
            	switch (col) {
	            	case 0: 
	            		c.setPath((String) value);
	            		break;
	            	case 1:
	            		c.setText((String) value);
	            		break;
	            	case 2: 
	            		c.setIcon((String) value);
	            		break;
	            	case 3:
	            		c.setBackground((Color) value);
	            		break;
	            	case 4:
	            		c.setForeground((Color) value);
	            		break;
	            	case 5: 
	            		c.setToolTip((String) value);
	            		break;
	            	case 6:
	            		c.setBorder((Border) value);
	            		break;
	            	case 7: 
	            		c.setSelectedText((String) value);
	            		break;
	            	case 8:
	            		c.setSelectedIcon((String) value);
	            		break;
	            	case 9:
	            		c.setSelectedBackground((Color) value);
	            		break;
	            	case 10:
	            		c.setSelectedForeground((Color) value);
	            		break;
	            	case 11:
	            		c.setSelectedToolTip((String) value);
	            		break;
	            	case 12:
	            		c.setSelectedBorder((Border) value);
	            		break;
            	}
            }
        }

        public int getColumnCount() {
            return PMITreeView.COLUMN_NAMES.length;
        }

        public int getRowCount() {
            return configList.size();
        }

		/**
		 * Column order here must stay in step with setValueAt and with COLUMN_NAMES.
		 */
		public Object getValueAt(int row, int col) {
            PMITreeView.TreeViewItemConfig c = configList.get(row);

            switch (col) {
	            case 0: return c.getPath();
	            case 1: return c.getText();
	            case 2: return c.getIcon();
	            case 3: return c.getBackground();
	            case 4: return c.getForeground();
	            case 5: return c.getToolTip();
	            case 6: return c.getBorder();
	            case 7: return c.getSelectedText();
	            case 8: return c.getSelectedIcon();
	            case 9: return c.getSelectedBackground();
	            case 10: return c.getSelectedForeground();
	            case 11: return c.getSelectedToolTip();
	            case 12: return c.getSelectedBorder();
            }
            return null;
        }
    }

	public void setContext(DesignerContext context) {
		
	}
}

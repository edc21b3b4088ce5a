/*
 * A Swing panel that loads the rows of a named database table through the designer gateway and
 * lets the user pick columns and, once key columns are set, one row. TableBrowserModel holds the
 * fetched Dataset and is wrapped by a SortTableModel for header-click sorting. HMITableColumnModel
 * listens to that model and rebuilds its columns when their count or names change. Row and column
 * selection changes are relayed as a TABLE_CHANGE_PROPERTY event, and setSelection detaches those
 * listeners while it restores a saved table, row and column choice.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.table.ColumnHeaderInfo;
import com.garvozo.ignition.client.util.gui.table.DateRenderer;
import com.garvozo.ignition.client.util.gui.table.SortTableModel;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.CommonUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Database table browser
 */
public class DBBrowseTable extends JPanel implements ListSelectionListener {

	/**
	 * Fired with old value 0 and new value 1, so the values always differ and the event is always
	 * delivered.
	 */
	public static final String TABLE_CHANGE_PROPERTY = "table.selection.changed";

	/**
	 * Used both as each built column's preferred width and as a threshold: with a 600 pixel
	 * viewport and 8 columns, 600 / 8 = 75 < 100, so auto-resize is turned off and the table
	 * scrolls sideways.
	 */
	private static final int MIN_COL_WIDTH = 100;
	/**
	 * Handed to the model, which uses it for the wait cursor and the gateway query.
	 */
	Component parent;

	/**
	 * When false, initComponents restricts the table to single selection, though setKeyColumns
	 * later sets the row selection mode again.
	 */
	boolean multiSelect;
	JTable table;

	TableBrowserModel tableModel;
	/**
	 * Sits between tableModel and the JTable, so selected row indexes are view indexes and
	 * getKeyValue reads through this model.
	 */
	SortTableModel sortModel;
	HMITableColumnModel columnModel;

	/**
	 * The last loaded data source and table, compared in setTableParams so an unchanged pair is
	 * not queried again.
	 */
	String dsn;
	String tableName;

	/**
	 * Constructor
	 */
	public DBBrowseTable(Component parent, boolean multiSelect) {
		super(new BorderLayout());
		this.parent = parent;
		this.multiSelect = multiSelect;
		initComponents();
	}

	/**
	 * Disabling only the panel would leave the inner table usable, so the flag is forwarded.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		table.setEnabled(b);
	}

	/**
	 * Initialize model and UI
	 */
	protected void initComponents() {
		// create the model
		tableModel = new TableBrowserModel(parent);
		sortModel = new SortTableModel(tableModel) ;
		columnModel = new HMITableColumnModel(tableModel);
		// Because an explicit column model is passed, JTable does not create columns itself;
		// HMITableColumnModel rebuilds them from tableModel events.
		table = new JTable(sortModel, columnModel);
		sortModel.addMouseListenerToHeaderInTable(table);
	    sortModel.setRetainSortOnChange(false) ;

		table.setDefaultRenderer(Date.class, new DateRenderer()) ;
		addListeners();

		// One renderer instance serves all numeric and byte[] columns so their null markers show
		// as NULL.
		BrowserRenderer tableRenderer = new BrowserRenderer();
		table.setDefaultRenderer(Integer.class, tableRenderer);
		table.setDefaultRenderer(Long.class, tableRenderer);
		table.setDefaultRenderer(Float.class, tableRenderer);
		table.setDefaultRenderer(Double.class, tableRenderer);
		table.setDefaultRenderer(byte[].class, tableRenderer);

		table.getColumnModel().setColumnSelectionAllowed(false); // We can turn column selection on later if wanted
		// Enabling cell selection turns on both row and column selection, so whole columns can be
		// highlighted.
		table.setCellSelectionEnabled(true);
		if (!multiSelect) {
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		// Escape clears the selection, which reaches valueChanged and fires the property change.
		table.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "doClearSelection");
		table.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
			public void actionPerformed(ActionEvent e) {
				table.clearSelection();
			}
		});

		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Add table listeners
	 */
	private void addListeners() {
		// Both the row and the column selection models feed valueChanged, so either kind of change
		// notifies listeners.
		table.getSelectionModel().addListSelectionListener(this);
		table.getColumnModel().getSelectionModel().addListSelectionListener(this);
	}

	/**
	 * Remove table listeners
	 */
	private void removeListeners() {
		table.getSelectionModel().removeListSelectionListener(this);
		table.getColumnModel().getSelectionModel().removeListSelectionListener(this);
	}

	/**
	 * Set the params for the table
	 */
	public void setTableParams(String dsn, DatabaseVendor dsnType, String tableName, boolean notify) {
		// Only a full pair loads data; any null resets the browser to the placeholder table.
		if (dsn != null && tableName != null) {
			// If both values match the loaded pair nothing happens, not even an event when notify
			// is true.
			if (!dsn.equals(this.dsn) || !tableName.equals(this.tableName)) {
				this.dsn = dsn;
				this.tableName = tableName;

				// Cleared before the model is replaced so old row and column indexes do not point
				// into the new data.
				table.clearSelection();

				tableModel.setTable(tableName, dsn, dsnType);
				// The parent is the scroll pane's viewport, so its width is the visible area
				// shared by the columns.
				if ((table.getParent().getWidth() / tableModel.getColumnCount()) < MIN_COL_WIDTH)	//column width
	                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	            else
	                table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

				if (notify) {
					firePropertyChange(TABLE_CHANGE_PROPERTY, 0, 1);
				}
			}
		}
		else {
			// The reset branch runs even when already reset, and fires when notify is true.
			this.dsn = null;
			this.tableName = null;
			table.clearSelection();
			tableModel.setTable(null, null, null);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			if (notify) {
				firePropertyChange(TABLE_CHANGE_PROPERTY, 0, 1);
			}
		}
	}

	/**
	 * Set the table's key columns.  Setting key columns will enable row selection
	 */
	public void setKeyColumns(String[] keyColumns) {
		// Without key columns no row can identify a record, so only columns are selectable; with
		// keys a single row may be picked.
		if (keyColumns == null || keyColumns.length <= 0) {
			table.setRowSelectionAllowed(false);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		}
		else {
			table.setRowSelectionAllowed(true);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
	}

	/**
	 * Set the table, key columns and selection without firing selection events
	 */
	public void setSelection(String dsn, DatabaseVendor dsnType, String tableName, String[] selectedColumns, String[] keyCols, String[] keyVals) {
		// Listeners are removed so restoring a saved choice fires no events, and finally re-adds
		// them even if a step throws.
		removeListeners();
		try {
			setTableParams(dsn, dsnType, tableName, false);
			setKeyColumns(keyCols);
			setSelectedColumns(selectedColumns, keyCols, keyVals);
		}
		finally {
			addListeners();
		}
	}

	/**
	 * Set the columns to be selected
	 */
	protected void setSelectedColumns(String[] selCols, String[] keyCols, String[] keyVals) {
		table.clearSelection();
		// Drives HMITableColumnModel.tableChanged, which resets column order if the columns no
		// longer match the model.
		tableModel.fireTableStructureChanged(); // Let's update the column model.

		if (selCols == null) {
			return; // That's it!
		}

		// Selects the first row whose every key value, coerced to String, equals the stored value.
		// A missing key column, a short or null keyVals array, or a failed coercion throws a
		// RuntimeException that counts as no match.
		if ((keyCols != null && keyCols.length > 0) && tableModel.getRowCount() > 0) {
			int keyIndexes[] = new int[keyCols.length];
			for (int i = 0; i < keyCols.length; i++) {
				keyIndexes[i] = tableModel.getColumnIndex(keyCols[i]);
			}

			for (int r = 0; r < tableModel.getRowCount(); r++) {
				boolean rowMatch = true;
				for (int k = 0; k < keyIndexes.length; k++) {
					try {
						String keyVal = (String) TypeUtilities.coerce(tableModel.getValueAt(r, keyIndexes[k]), String.class);
						if (!keyVals[k].equals(keyVal)) {
							rowMatch = false;
							break;
						}
					}
					catch (RuntimeException e) { rowMatch = false; break; }
				}
				if (rowMatch) {
					table.setRowSelectionInterval(r, r);
					break;
				}
			}

		}

		// Sort the columnModel if necessary:
		boolean orderOK = true;
		// Each consecutive pair must be increasing: with columns A,B,C and selCols [B,A],
		// indexOf(B)=1 is not below indexOf(A)=0, so the order is not OK.
		for (int i = 0; i < selCols.length - 1; i++) {
			orderOK &= columnModel.indexOf(selCols[i]) < columnModel.indexOf(selCols[i + 1]);
		}

		if (!orderOK) {
			try {
				// Moving each name to position i puts the selection leftmost in the given order:
				// [B,A] on A,B,C gives B,A,C. A name not found makes moveColumn throw, which stops
				// the remaining moves.
				for (int i = 0; i < selCols.length; i++) {
					columnModel.moveColumn(columnModel.indexOf(selCols[i]), i);
				}
			}
			catch (IllegalArgumentException iae) {
				// Means the column wasn't found. Oh well, keep going.
			}
		}
		// Indexes are looked up after the moves so they match the new column positions; unknown
		// names are skipped.
		ListSelectionModel colSelModel = columnModel.getSelectionModel();
		// Highlight the columns:
		for (int i = 0; i < selCols.length; i++) {
			int idx = columnModel.indexOf(selCols[i]);
			if (idx != -1) {
				colSelModel.addSelectionInterval(idx, idx);
			}
		}
	}

	/**
	 * Without key values, the first row is chosen so getKeyValue has a row to read.
	 */
	public void setSelectedColumns(String[] selCols) {
		table.clearSelection();
		if (selCols == null) {
			return; // That's it!
		}

		// Only highlight the first row if row selection is allowed:
		if (table.getRowSelectionAllowed() && tableModel.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
		}

		ListSelectionModel colSelModel = columnModel.getSelectionModel();
		// Highlight the columns:
		for (int i = 0; i < selCols.length; i++) {
			int idx = columnModel.indexOf(selCols[i]);
			if (idx != -1) {
				colSelModel.addSelectionInterval(idx, idx);
			}
		}
	}

	/**
	 * Get the value of a key for the selected row
	 */
	public Object getKeyValue(String key) {
		if (tableModel.isValid() && table.getSelectedRow() != -1) {
			// The selected view row is read through sortModel so a sorted table returns the value
			// the user sees.
			return sortModel.getValueAt(table.getSelectedRow(), tableModel.getColumnIndex(key) );
		}
		else { return null; }
	}

	/**
	 * Get the selected columns
	 */
	public String[] getSelectedColumns() {
		// False while the placeholder or an error table is shown.
		if (!tableModel.isValid()) {
			return null; // This is in a slightly invalid state
		}

		// To maintain the correct column order,
		// use the columnModel instead of the selection model itself.
		List<String> cols = new ArrayList<String>();
		// Walks the column model rather than the selection model, so the result follows the
		// displayed column order.
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			if (columnModel.getSelectionModel().isSelectedIndex(i)) {
				cols.add(((ColumnHeaderInfo) columnModel.getColumn(i).getHeaderValue()).getDisplay().toString());
			}
		}

		return cols.toArray(new String[cols.size()]);
	}

	/**
	 * ListSelectionEvent handler for the table
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Fires on every row or column selection change, including clears made by setTableParams.
		firePropertyChange(TABLE_CHANGE_PROPERTY, 0, 1);
	}

	/**
	 * Table model
	 */
	static class TableBrowserModel extends AbstractTableModel {
		/**
		 * Replaced as a whole by setTable; all TableModel calls read from it.
		 */
		Dataset table;
		Component parent;
		/**
		 * True only after a successful query, so isValid is false for the placeholder and error
		 * tables.
		 */
		boolean valid = false;

		public TableBrowserModel(Component parent) {
			this.parent = parent;

			// Give it a default table.
			ArrayList<String> names = new ArrayList<String>(1);
			ArrayList<Class<?>> types = new ArrayList<Class<?>>(1);
			names.add("-- Choose A Table --");
			types.add(String.class);
			table = new BasicDataset(names, types, new Object[1][0]);
		}

		public void setTable(String tableName, String dsn, DatabaseVendor type) {

			if (tableName != null && dsn != null) {
				CommonUI.setWaitCursor(parent);

				try {
					// The table name is inserted verbatim, so it must already be in a form the
					// database accepts.
					final String query = "SELECT * FROM " + tableName;

					try {
						table = DTGatewayInterface.getInstance().runQuery(parent, query, dsn, 1000);
						valid = true;
					}
					catch (GatewayException e) {
						// The error is shown, then a one-column table with the error code in its
						// header and a "No Response" cell replaces the data.
						ErrorUtil.showError(e);
						Object[][] column = new Object[1][1];
						column[0][0] = "No Response";
						table = new BasicDataset(new String[] { "-- Error[" + e.getErrorCode() + "] --" },
								new Class[] { String.class }, column);
						valid = false;
					}
				}
				finally {
					// Runs in finally so the cursor is restored whatever the query throws.
					CommonUI.setDefaultCursor(parent);
				}
			}
			else {
				ArrayList<String> names = new ArrayList<String>(1);
				ArrayList<Class<?>> types = new ArrayList<Class<?>>(1);
				names.add("-- Choose A Table --");
				types.add(String.class);
				table = new BasicDataset(names, types, new Object[1][0]);
				valid = false;
			}

			// Fired on every path so the column model and JTable refresh even after an error.
			fireTableStructureChanged();
		}

		public int getColumnCount() {
			return table.getColumnCount();
		}

		public int getRowCount() {
			return table.getRowCount();
		}

		public Object getValueAt(int row, int col) {
			return table.getValueAt(row, col);
		}

		public Class<?> getColumnClass(int columnIndex) {
			return (Class) table.getColumnTypes().get(columnIndex);
		}

		public String getColumnName(int column) {
			return (String) table.getColumnNames().get(column);
		}

		/**
		 * Return the index of the given column, or -1. Not a member of the
		 * TableModel interface.
		 */
		public int getColumnIndex(String column) {
			// Returns the first matching column's position, or -1 when the name is absent.
			if (table.getColumnNames().contains(column)) {
				return table.getColumnNames().indexOf(column);
			}
			else {
				return -1;
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public boolean isValid() {
			return valid;
		}
	}

	/**
	 * Column model
	 */
	static class HMITableColumnModel extends DefaultTableColumnModel implements TableModelListener {
		public HMITableColumnModel(TableModel tm) {
			super();
			setColumnSelectionAllowed(false);
			tm.addTableModelListener(this);
			autoCreate(tm);
		}

		/**
		 * Rebuilds the columns from the given table model.
		 */
		public void autoCreate(TableModel tm) {
			// Removal runs from the end so indexes of the remaining columns stay valid.
			for (int i = super.getColumnCount() - 1; i >= 0; i--) {
				super.removeColumn(super.getColumn(i));
			}

			for (int i = 0; i < tm.getColumnCount(); i++) {
				// Each column maps to model index i, and its header ColumnHeaderInfo carries the
				// display name that indexOf and getSelectedColumns read.
				TableColumn tc = new TableColumn(i);
				tc.setPreferredWidth(MIN_COL_WIDTH);
				tc.setHeaderValue(new ColumnHeaderInfo(tm.getColumnName(i), i));
				addColumn(tc);
			}

			// A model with no columns still gets one "(No Data)" column, which uses the default
			// model index 0.
			if (tm.getColumnCount() == 0) {
				TableColumn tc = new TableColumn();
				tc.setHeaderValue(new ColumnHeaderInfo("(No Data)", 0));
				addColumn(tc);
			}
		}

		/**
		 * Searches the current display order by header name and returns the display position of
		 * the first match.
		 */
		public int indexOf(String columnName) {
			for (int i = 0; i < super.getColumnCount(); i++) {
				TableColumn col = super.getColumn(i);
				if (((ColumnHeaderInfo) col.getHeaderValue()).getDisplay().equals(columnName)) {
					return i;
				}
			}
			return -1; // Not found
		}

		/**
		 * This method is used to keep the columns of this guy in sync with the model
		 */
		public void tableChanged(TableModelEvent e) {
			TableModel tm = (TableModel) e.getSource();

			// Let's see if the columns have changed at all.
			int numCols = tm.getColumnCount();
			boolean columnsHaveChanged = false;

			// Column i of the display is compared with model column i, so a user-reordered
			// display, such as B,A over model A,B, counts as changed and is rebuilt to A,B.
			if (numCols == super.getColumnCount()) {
				for (int i = 0; i < numCols; i++) {
				    if (!((ColumnHeaderInfo) super.getColumn(i).getHeaderValue()).getDisplay().equals(tm.getColumnName(i))) {
						columnsHaveChanged = true;
						break;
					}
				}
			}
			else {
				columnsHaveChanged = true;
			}

			if (columnsHaveChanged) {
				autoCreate(tm);
			}

		}

	}

	/**
	 * Cell renderers customized for the browser
	 */
	static private class BrowserRenderer extends DefaultTableCellRenderer {
		/**
		 * Text shown in place of null and of the numeric null markers below.
		 */
		static final String NULL = "NULL";

		public void setValue(Object value) {
			// Byte arrays show only their size, e.g. a 16-byte value renders as BLOB[16], left
			// aligned.
			if (value instanceof byte[]) { // byte arrays
				this.setHorizontalAlignment(JLabel.LEADING);
				setText(value == null ? NULL : "BLOB[" + ((byte[]) value).length + "]");
			}
			else { // Numbers, strings, dates, etc.
				// Numbers and all other values are right aligned.
				this.setHorizontalAlignment(JLabel.TRAILING);
				if (value == null) { setText(NULL); }
				else if (value instanceof Integer) { // Check for Integer Null value
					// Integer.MIN_VALUE serves as a null marker, so it renders as NULL.
					setText(value.equals(Integer.valueOf(Integer.MIN_VALUE)) ? NULL : value.toString());
				}
				else if (value instanceof Long) { // Check for Long Null value
					// Long.MIN_VALUE is likewise treated as null.
					setText(value.equals(Long.valueOf(Long.MIN_VALUE)) ? NULL : value.toString());
				}
				else if (value instanceof Float) { // Check for Float Null value
					// Float.equals compares canonical bit patterns, so any NaN equals Float.NaN
					// and renders as NULL.
					setText(value.equals(Float.valueOf(Float.NaN)) ? NULL : value.toString());
				}
				else if (value instanceof Double) { // Check for Double Null value
					// Double.equals compares canonical bits the same way, so any NaN double
					// renders as NULL.
					setText(value.equals(Double.valueOf(Double.NaN)) ? NULL : value.toString());
				}
				else {
					setText(value.toString());
				}
			}
		}
	}



}

/*
 * Builds a designer panel that edits a cell update binding: an upper table previews the bound
 * property's current dataset, and a lower table lists row, column and value-expression entries.
 * init reads the dataset from the component and turns an existing CellUpdateAdapter's updates back
 * into editable text specs. tryCommit ends any open edit and passes the specs to bind, which
 * checks and compiles every spec and only then replaces the component's property adapter.
 * initComponents must run before the tables or actions are used; it builds the UI once and resets
 * it on later calls.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.CellUpdateAdapter;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.interchange.CellUpdateBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.table.DatasetTableModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.gui.AbstractCopyPasteableTableModel;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * A configurator for cell update bindings. The component's current dataset is
 * shown, and one or more cell updates are specified, each by a row, a column
 * name and a value expression.
 */
public class CellUpdateBindingConfigurator extends AbstractConfigurator {

	/**
	 * Preview of the bound property's dataset; doAdd takes the selected cell's row index and
	 * column name from it.
	 */
	DatasetTableModel datasetModel;

	JTable datasetTable;

	/**
	 * Editable specs shown in three columns: row text, column name and value expression.
	 */
	transient SpecTableModel specModel;

	JTable specTable;

	transient Action newAction;

	transient Action delAction;

	/**
	 * Both insert actions write into column 2, the value expression of the selected spec row.
	 */
	InsertPropertyAction insertProp;

	InsertTagAction insertTag;

	/**
	 * Makes initComponents build the widgets only once; later calls reuse them.
	 */
	boolean initialized = false;

	protected void initComponents() {
		if (!initialized) {
			datasetModel = new DatasetTableModel();
			datasetTable = new JTable(datasetModel);
			datasetTable.setRowSelectionAllowed(true);
			datasetTable.setColumnSelectionAllowed(true);
			datasetTable.getTableHeader().setReorderingAllowed(false);
			// Single selection on both rows and columns, so doAdd sees at most one cell.
			datasetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			datasetTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			datasetTable.setDefaultRenderer(Color.class, ColorEditor.createTableCellRenderer());
			// Primitive column classes reuse the renderers of their boxed types, so an int column
			// looks the same as an Integer column.
			datasetTable.setDefaultRenderer(int.class, datasetTable.getDefaultRenderer(Integer.class));
			datasetTable.setDefaultRenderer(long.class, datasetTable.getDefaultRenderer(Long.class));
			datasetTable.setDefaultRenderer(float.class, datasetTable.getDefaultRenderer(Float.class));
			datasetTable.setDefaultRenderer(double.class, datasetTable.getDefaultRenderer(Double.class));

			specModel = new SpecTableModel();
			specTable = new JTable(specModel);
			specTable.setFillsViewportHeight(true);
			specTable.setComponentPopupMenu(specModel.getPopupMenu());
			specModel.updateActionMap(specTable);

			newAction = new BaseAction("Actions.Add", IconUtil.getIcon("add2")) {

				@Override
				public void actionPerformed(ActionEvent ev) {
					doAdd();
				}
			};

			delAction = new BaseAction("Actions.Remove", IconUtil.getIcon("delete2")) {

				@Override
				public void actionPerformed(ActionEvent ev) {
					doDelete();
				}
			};

			insertProp = new InsertPropertyAction(getVisionContext(), TextlikeComponent.of(specTable, 2));
			insertTag = new InsertTagAction(getDesignerContext(), TextlikeComponent.of(specTable, 2));
			// Tag paths are inserted in expression syntax because the value column holds
			// expressions.
			insertTag.setStyle(TagReferenceAction.ReferenceStyle.Expression);

			BalloonTipLabel tip = new BalloonTipLabel(CommonUI.getTooltipPrefix(375)
					+ BundleUtil.get().getString("fpmi.Configurators.CellUpdateBindingConfigurator.Tip"), javax.swing.SwingConstants.CENTER);
			// A fixed 2px gutter plus a growing column; the tables are added with "skip" so they
			// sit in the second column, under their headers.
			setLayout(new MigLayout("ins 16, fill", "[2px!][fill,grow]"));
			add(tip, "spanx 2, wrap, hidemode 3, alignx 50%");
			add(new HeaderLabel("Dataset"), "spanx 2, wrap r");
			add(new JScrollPane(datasetTable), "skip, wrap u");
			add(new HeaderLabel("Cell Bindings"), "spanx 2, wrap r");
			DefaultToolBar toolBar = initTB(newAction, delAction, insertProp, insertTag, specModel.getCopyAction(),
					specModel.getPasteAction());
			add(combine(specTable, toolBar), "skip, wrap u");

			// Delete and both insert actions act on the selected spec row, so they follow whether
			// a row is selected.
			specTable.getSelectionModel().addListSelectionListener(e -> {
				boolean sel = (specTable.getSelectedRow() != -1);
				delAction.setEnabled(sel);
				insertProp.setEnabled(sel);
				insertTag.setEnabled(sel);
			});

			initialized = true;
		} else {
			// On later calls the existing insert actions are pointed again at column 2 of the same
			// spec table instead of being rebuilt.
			insertProp.reset(TextlikeComponent.of(specTable, 2));
			insertTag.reset(TextlikeComponent.of(specTable, 2));
		}

		// An edit left open from an earlier use is cancelled so its text is not written into the
		// specs loaded next.
		if (specTable.isEditing()) {
			specTable.getCellEditor().cancelCellEditing();
		}

		datasetTable.clearSelection();
		specTable.clearSelection();
	}

	@Override
	public void init(VisionDesignerImpl fpmi, Component bean, String propName, PropertyAdapter adapter,
			InteractionController controller) {

		super.init(fpmi, bean, propName, adapter, controller);
		initComponents();
		try {
			// A value that is not a Dataset fails the cast, goes to the catch and leaves the
			// preview empty.
			Dataset ds = (Dataset) BindUtilities.getQValue(bean, getDestPD()).getValue();
			datasetModel.setDataset(ds);
		} catch (Exception e) {
			ErrorUtil.showError(e);
			datasetModel.setDataset(null);
		}
		List<CellUpdateBindingConfig.Spec> specs = new ArrayList<>();
		// Only an existing CellUpdateAdapter is converted back; any other binding starts with no
		// specs.
		if (handlesType(adapter)) {
			List<CellUpdateAdapter.CellUpdateSpec> updates = ((CellUpdateAdapter) adapter).getUpdates();
			for (CellUpdateAdapter.CellUpdateSpec spec : updates) {
				// Compiled value nodes are turned back into expression text relative to the
				// binding root and this component's path.
				String qhValue = SQLConfigurator.initQueryString(spec.getValue().getNodes(), getBindingRoot(),
						getThisPath());
				// The row identifier goes back to text through toString, the form that
				// RowIdentifier.parse reads in bind.
				specs.add(new CellUpdateBindingConfig.Spec(spec.getRow().toString(), spec.getColumn(), qhValue));
			}
		}
		specModel.setSpecs(specs);
	}

	@Override
	public boolean tryCommit() {
		// If the editor rejects its current value, that value is dropped so the commit can still
		// go ahead.
		if (specTable.isEditing() && !specTable.getCellEditor().stopCellEditing()) {
			specTable.getCellEditor().cancelCellEditing();
		}
		return bind(getBindContext(), new CellUpdateBindingConfig(specModel.getSpecs()));
	}

	/**
	 * Bind the cell update spec to the target. Any failure shows an error and
	 * returns false. Returns true only on success.
	 */
	public static boolean bind(BindingContext context, CellUpdateBindingConfig config) {

		TagManager tagManager = context.getTagManager();
		Component bean = context.getComponent();
		String propName = context.getProperty().getName();
		// The component's own path is given to the expression compiler for the value expressions.
		String thisPath = getThisPath(bean, propName);

		/*
		 * Create a new CellUpdateAdapter and compile the list of updates one
		 * by one. If any update can't be built, show the error and return false.
		 */
		CellUpdateAdapter newAdapter = new CellUpdateAdapter();
		List<CellUpdateAdapter.CellUpdateSpec> specs = new ArrayList<>();

		// Holds lowercased row/column pairs, so row "0" with column "Temp" and row "0" with column
		// "temp" count as the same cell.
		Set<RowColumnSpec> collisionDetection = new HashSet<>();

		// Each spec is checked in turn, and the first failure returns before the controller is
		// touched, so the existing adapter stays in place.
		for (CellUpdateBindingConfig.Spec proto : config.updates) {
			CellUpdateAdapter.RowIdentifier row;
			try {
				row = CellUpdateAdapter.RowIdentifier.parse(proto.getRow());
			} catch (IllegalArgumentException ex) {
				ErrorUtil.showError(ex);
				return false;
			}

			if (StringUtils.isBlank(proto.getColumn())) {
				ErrorUtil.showError("Column name cannot be blank.");
				return false;
			}

			QueryHolder qh = null;

			try {
				qh = BindUtilities.createQueryHolder(proto.getValue(), tagManager, context.getBindingRoot(), newAdapter,
						thisPath);
			} catch (Exception e) {
				ErrorUtil.showError(e.getMessage());
				return false;
			}

			// Row and column are lowercased before being added, so the case-sensitive hashCode
			// agrees with the case-insensitive equals.
			if (!collisionDetection
					.add(new RowColumnSpec(proto.row.toLowerCase(), proto.column.toLowerCase()))) {
				String column = null;
				// The message names only the last space-separated word of the column, so "Tank
				// Level" is shown as "Level".
				String[] colArray = proto.column.split(" ");
				if (colArray.length > 0) {
					column = colArray[colArray.length - 1];
				}

				assert column != null;

				ErrorUtil.showError(String.format(
						"The cell update binding for row "
						+ " %s column %s is invalid; there are duplicate entries for this cell.",
						proto.row, column));
				return false;
			}

			specs.add(new CellUpdateAdapter.CellUpdateSpec(row, proto.getColumn(), qh));

		}

		// If we made it this far, we are good to go. Let's replace the current
		// property adapter.

		context.getController().removePropertyAdapter(bean, propName);
		// Only a PropertyDescriptor has a read method, whose name the adapter keeps as its getter.
		if (context.getProperty() instanceof PropertyDescriptor) {
			newAdapter.setGetterMethodName(((PropertyDescriptor) context.getProperty()).getReadMethod().getName());
		}
		newAdapter.setUpdates(specs);
		initializeNewPropertyAdapter(newAdapter, context.getProperty(), bean);
		// The new adapter is installed only after the old one is removed and the new one is given
		// its updates and initialized.
		context.getController().setPropertyAdapter(bean, propName, newAdapter);

		return true;
	}

	protected void doAdd() {

		// Both are -1 when no cell is selected; then the new spec starts with a blank row and
		// column, and bind rejects it if the column stays blank.
		int row = datasetTable.getSelectedRow();
		int col = datasetTable.getSelectedColumn();
		String rowSpec = "", colSpec = "";
		if (row != -1 && col != -1) {
			// For example, selecting row 3 in column "Level" gives a spec of "3", "Level" and an
			// empty value.
			rowSpec = Integer.toString(row);
			colSpec = datasetModel.getDataset().getColumnName(col);
		}
		specModel.addSpec(new CellUpdateBindingConfig.Spec(rowSpec, colSpec, ""));
	}

	protected void doDelete() {
		int row = specTable.getSelectedRow();
		if (row != -1) {
			specModel.deleteSpec(row);
		}
	}

	@Override
	public DynamicDataConfigurator.BindingCategory getBindingCategory() {

		return DynamicDataConfigurator.BindingCategory.Other;
	}

	private class SpecTableModel extends AbstractCopyPasteableTableModel {

		/**
		 * setSpecs replaces this list with the one it is given, and getSpecs returns it as is, so
		 * tryCommit works on the list the table edits.
		 */
		transient List<CellUpdateBindingConfig.Spec> specs = new ArrayList<>();

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			return specs.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Column order matches getColumnName and doCopy: row, column, value.
			switch (col) {
			case 0:
				return specs.get(row).getRow();
			case 1:
				return specs.get(row).getColumn();
			case 2:
				return specs.get(row).getValue();
			default:
				return null;
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return "Row";
			case 1:
				return "Column";
			case 2:
				return "Value";
			default:
				return null;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			switch (col) {
			case 0:
				specs.get(row).setRow((String) value);
				break;
			case 1:
				specs.get(row).setColumn((String) value);
				break;
			case 2:
				specs.get(row).setValue((String) value);
				break;
			default:
				break;
			}
			// One notification covers all three columns, since each edit changes a single cell.
			fireTableCellUpdated(row, col);
		}

		/**
		 * Copies every spec into a dataset of three String columns with the same headers, which is
		 * the shape doPaste reads back.
		 */
		public Dataset doCopy() {
			DatasetBuilder builder = DatasetBuilder.newBuilder();
			builder.colTypes(String.class, String.class, String.class).colNames("Row", "Column", "Value");
			for (int i = 0; i < getRowCount(); ++i) {
				builder.addRow(getValueAt(i, 0), getValueAt(i, 1), getValueAt(i, 2));
			}
			return builder.build();
		}

		/**
		 * Paste replaces every current spec rather than appending; cells are cast to String, so
		 * the first three columns of the pasted dataset must hold strings or nulls.
		 */
		public void doPaste(Dataset ds) {
			// Selection is cleared first because old row indices may not exist in the new list.
			CellUpdateBindingConfigurator.this.specTable.clearSelection();
			List<CellUpdateBindingConfig.Spec> newSpecs = new ArrayList<CellUpdateBindingConfig.Spec>();
			for (int i = 0; i < ds.getRowCount(); ++i) {
				newSpecs.add(new CellUpdateBindingConfig.Spec((String) ds.getValueAt(i, 0),
						(String) ds.getValueAt(i, 1), (String) ds.getValueAt(i, 2)));
			}
			CellUpdateBindingConfigurator.this.specModel.setSpecs(newSpecs);
			// With an empty paste this range is 0 to -1.
			super.fireTableRowsInserted(0, newSpecs.size() - 1);
		}

		/**
		 * All three columns are free text and checked only when bind runs.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		public List<CellUpdateBindingConfig.Spec> getSpecs() {
			return specs;
		}

		public void setSpecs(List<CellUpdateBindingConfig.Spec> specs) {
			this.specs = specs;
			fireTableDataChanged();
		}

		public void addSpec(CellUpdateBindingConfig.Spec spec) {
			specs.add(spec);
			fireTableRowsInserted(specs.size() - 1, specs.size() - 1);
		}

		/**
		 * Removes by index and fires for that single row, so the caller must pass a valid row;
		 * doDelete only passes a selected row.
		 */
		public void deleteSpec(int row) {
			specs.remove(row);
			fireTableRowsDeleted(row, row);
		}
	}

	@Override
	public boolean handlesType(PropertyAdapter adapter) {
		return adapter instanceof CellUpdateAdapter;
	}

	// Convenience class that allows us to compare the row/column of one
	// CellUpdate's specification to another. Used to detect duplicate specs
	// which make for ambiguous update instructions. Strings are compared
	// ignoring case.
	private static class RowColumnSpec {

		private String row;

		private String column;

		public RowColumnSpec(String row, String column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds column, then row, into a 31-based hash, with null counted as 0.
			result = prime * result + ((column == null) ? 0 : column.hashCode());
			result = prime * result + ((row == null) ? 0 : row.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RowColumnSpec other = (RowColumnSpec) obj;
			if (column == null) {
				if (other.column != null)
					return false;
			} else if (!column.equalsIgnoreCase(other.column))
				return false;
			if (row == null) {
				if (other.row != null)
					return false;
			} else if (!row.equalsIgnoreCase(other.row))
				return false;
			return true;
		}
	}
}

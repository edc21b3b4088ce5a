/*
 * Shows a Dataset in a Swing JTable inside a scroll pane, with per-column formatting, coloring,
 * editing, printing and export for scripted windows. DataSetTableModel reads the current data
 * field on every call, and SortTableModel sits on top of it to reorder rows for the view. Script
 * methods take model row and column indexes and translate them to view indexes through the sort
 * model and the column model. Column attributes are held both as a name-keyed map and as a
 * Dataset, and paired setters keep the two in step. HMITableCellRenderer turns those attributes
 * into text, colors, fonts, icons and progress bars, and the same formatting feeds clipboard copy
 * and HTML export. Selection changes are published as the selectedRow and selectedColumn
 * properties. Cell edits replace the whole dataset through setData and then notify CellListeners.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.binding.LoadingMonitor;
import com.garvozo.factorypmi.application.components.event.CellListener;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.factorypmi.application.components.table.ColumnAttributesDataSet;
import com.garvozo.factorypmi.application.components.table.ColumnAttributesMap;
import com.garvozo.factorypmi.application.components.table.CustomizableTable;
import com.garvozo.factorypmi.application.components.table.HMITableColumnModel;
import com.garvozo.factorypmi.application.components.table.TableSelectionListener;
import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.factorypmi.application.print.FPMIPrinterJob;
import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.PaintingUtils;
import com.garvozo.ignition.client.util.gui.TouchscreenEnabledTable;
import com.garvozo.ignition.client.util.gui.table.ColumnHeaderInfo;
import com.garvozo.ignition.client.util.gui.table.SortTableModel;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.QualityMonitor;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Dimension2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PySequence;

/**
 * The amendments read the old property name enabled as componentEnabled, which feeds
 * evaluateEnabled, and drop antialias; CustomTable.paintComponent switches antialiasing on for
 * every paint instead.
 */
@PropertyAmendments(
	removals = @PropRemoved("antialias"),
	renames = @PropRenamed(oldName = "enabled", newName = "componentEnabled")
)
public class PMITable extends AbstractVisionScrollPane implements
		LoadingMonitor, EnabledEx, ExtensibleComponent, TouchscreenEnabledTable ,
		CustomizableTable<ColumnAttributes>, LocaleListener {

	/**
	 * getColors reads these values of backgroundColorMode, and only for cells whose bgcolor map
	 * found no match. BG_ALTERNATING stripes rows by view index, BG_MAPPED looks up mappingTable,
	 * and any other value, BG_CONSTANT included, keeps the component background.
	 */
	public static final int BG_CONSTANT = 1;
	public static final int BG_ALTERNATING = 2;
	public static final int BG_MAPPED = 3;

	/**
	 * The inner table uses sortModel as its model and an HMITableColumnModel as its column model,
	 * and most accessors delegate to it. Overridden setters such as setBackground and setFont
	 * check it for null because a call can arrive before the constructor assigns it.
	 */
	protected JTable table = null;

	/**
	 * getColumnAttributes returns this one shared instance for any column without its own entry,
	 * so changing it would change every such column; updateWidths swaps in a new object before it
	 * writes a width.
	 */
	private static final ColumnAttributes DEFAULT_ATTRIBUTES = new ColumnAttributes();

	/**
	 * After the constructor this is never null, because setData replaces a null argument with an
	 * empty dataset. DataSetTableModel reads it live, so any assignment must be followed by
	 * rootModel.update() for the JTable to notice.
	 */
	protected Dataset data;

	/**
	 * Renderers, selection accessors and exports translate between view rows and dataset rows with
	 * translateRowToIndex and translateIndexToRow on this model.
	 */
	protected SortTableModel sortModel;
	protected DataSetTableModel rootModel;
	/**
	 * This instance wraps the default Boolean renderer; writeHTML uses it to render cells, and
	 * getRenderer exposes it.
	 */
	protected HMITableCellRenderer renderer;

	protected Color oddBackground = Color.LIGHT_GRAY;

	protected int backgroundColorMode = BG_CONSTANT;

	/**
	 * Used for BG_MAPPED: numeric values from the mapping column pick a color state, and anything
	 * else uses the table's fallback, which the constructor sets to white.
	 */
	protected ColorStateTable mappingTable = new ColorStateTable();

	/**
	 * The column index is read only while mappingColumnId is null; getColors turns it into a
	 * column name and stores that name in mappingColumnId.
	 */
	@Deprecated
	protected int mappingColumn = 0;
	/**
	 * This name is looked up in the dataset's column names; if it is missing, every row gets the
	 * mapping table's fallback color.
	 */
	protected String mappingColumnId = null;
	protected boolean headerVisible = true;
	protected boolean resizingAllowed = true;
	protected boolean overlaysEnabled = true;

	@Deprecated
	protected ColumnConfig columnConfiguration;
	/**
	 * Maps dataset column names to their attributes and may be null. The paired setters keep it in
	 * step with columnAttributesData, and their boolean flags stop each setter from calling the
	 * other again.
	 */
	protected Map<String, ColumnAttributes> columnAttributes;
	/**
	 * The Dataset form of the attributes. addTableEditors reads its NAME column and isCellEditable
	 * reads NAME and EDITABLE. While it is null, no cell is editable and no editors are installed.
	 */
	protected Dataset columnAttributesData;
	/**
	 * The model row selected at startup and when data first arrives in an empty table; -1 leaves
	 * the selection empty.
	 */
	protected int initialRowSelection = -1;
	protected int selectionMode = ListSelectionModel.SINGLE_SELECTION;

	/**
	 * Holds the CellListeners that fireCellEditedEvent notifies after a value has changed.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * The header font and foreground are kept here and applied through findHeader, so they still
	 * reach the header while it is hidden.
	 */
	protected Font headerFont;
	protected Color headerForeground;

	public static final int TOUCH_SCREEN_MODE_AUTO = -1;
	public static final int TOUCH_SCREEN_MODE_NONE = 0;


	/**
	 * Changing this field or clickCountToStart rebuilds the cell editors through addTableEditors
	 * once the component has a context.
	 */
	protected int touchscreenMode = TOUCH_SCREEN_MODE_AUTO;
	protected int clickCountToStart = 2;
	/**
	 * Passed to ExtensionFunction.invoke by the renderer when it calls the display-text and color
	 * extension functions.
	 */
	LoggerEx log = VisionModule.getLogger("Components.Table");

	/**
	 * Constructs table. Sets up selection listeners and key actions.
	 */
	public PMITable() {
		// BG_MAPPED uses this fallback when the mapping column is missing or holds a non-numeric
		// value.
		this.mappingTable.setFallback(new ColorState(Color.white));

		// create empty table with an equally empty model
		this.data = new BasicDataset(new ArrayList(0), new ArrayList(0), new Object[0][0]);
		// data is assigned just above, so these models, which read PMITable.this.data on demand,
		// find an empty dataset rather than null.
		this.rootModel = new DataSetTableModel();
		this.sortModel = new SortTableModel(this.rootModel);

		// Automatic column creation is turned off below, so the JTable does not build columns
		// itself when the structure changes; fireColumnAttributesUpdated asks the
		// HMITableColumnModel to rebuild them.
		this.table = new CustomTable(sortModel, new HMITableColumnModel(this));
		setFont(table.getFont());
		// Headers default to a bold version of the table font. The foreground is read from the
		// live header, so getHeaderForeground returns the real color before anything sets it.
		setHeaderFont(table.getFont().deriveFont(Font.BOLD));
		this.headerForeground = findHeader().getForeground();
		// This override also gives the inner table and the viewport an opaque copy of the color.
		setBackground(Color.WHITE);

		// For boolean cells this renderer delegates to the table's default Boolean renderer, a
		// check box, and draws every other cell itself.
		this.renderer = new HMITableCellRenderer(table.getDefaultRenderer(Boolean.class));
		this.table.setAutoCreateColumnsFromModel(false);

		// Dragging headers to reorder columns is disabled. The sort model's header mouse listener,
		// added on the next line, sorts when a header is clicked.
		this.table.getTableHeader().setReorderingAllowed(false);
		this.sortModel.addMouseListenerToHeaderInTable(table);
		this.table.setSelectionMode(this.selectionMode);
		this.setViewportView(table);

		// One listener watches both the row and the column selection models, so a change in either
		// one fires both property changes; events whose values did not change are dropped.
		this.relayListener = new SelectionRelayListener();
		this.table.getSelectionModel().addListSelectionListener(relayListener);
		this.table.getColumnModel().getSelectionModel().addListSelectionListener(relayListener);

		// Default preferred size of 454 by 157 for a newly created component.
		this.setPreferredSize(new Dimension(454, 157));

		putClientProperty("FPMILayout.disableFontScale", true);

		// Bound in the table's focused input map, so Escape clears the selection only while the
		// table has keyboard focus.
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"doClearSelection");
		table.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
			public void actionPerformed(ActionEvent e) {
				table.clearSelection();
			}
		});

		// Replaces the JTable's own copy action with one that formats values through the column
		// attributes: cells are separated by tabs and rows by the platform line separator.
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK),"copy");
		table.getActionMap().put("copy", new AbstractAction("copy") {
			// renderer used only to format the copied values
			HMITableCellRenderer renderer = new HMITableCellRenderer(null);

			// The renderer field of this action has a null boolean renderer. Only its
			// valueToString is called here, and it keeps its own format cache apart from the
			// painting renderer.
			public void actionPerformed(ActionEvent e) {
				StringBuilder sbf=new StringBuilder();
				int[] rowsselected = PMITable.this.table.getSelectedRows();
				int[] colsselected = PMITable.this.table.getSelectedColumns();

				// With row-only selection, every view column is copied for the selected rows. For
				// example, two selected rows in a three-column table give "a\tb\tc", a line break,
				// then "d\te\tf".
				if (getRowSelectionAllowed() && !getColumnSelectionAllowed()) {
					colsselected = new int[table.getColumnCount()];
					for (int i = 0; i < table.getColumnCount(); i++)
						colsselected[i] = i;
				}

				// With column-only selection, every view row of the selected columns is copied
				// instead.
				if (!getRowSelectionAllowed() && getColumnSelectionAllowed()) {
					rowsselected = new int[table.getRowCount()];
					for (int i = 0; i < table.getRowCount(); i++)
						rowsselected[i] = i;
				}
				String nl = System.getProperty("line.separator", "\n");
				// If either list is empty, the clipboard is left unchanged.
				if (rowsselected.length > 0 && colsselected.length > 0) {
					for (int i = 0; i < rowsselected.length; i++) {
						for (int j = 0; j < colsselected.length; j++) {
							// Attributes are looked up by model column name, while the value is
							// read with view indexes, so the copied order matches the sort order
							// on screen.
							int modelColumnIndex = table.getColumnModel().getColumn(colsselected[j]).getModelIndex();
							Object modelColumnId = getColumnId(modelColumnIndex);
							ColumnAttributes attr = getColumnAttributes(modelColumnId);
							Object rawValue = table.getValueAt(rowsselected[i], colsselected[j]);
							// Booleans copy as "1" or "0", and numbers and dates use the column's
							// format pattern, exactly as the map lookups see them.
							String formattedValue = renderer.valueToString(rawValue, attr);
							sbf.append(formattedValue);

							if (j < colsselected.length - 1)
								sbf.append("\t");
						}
						if (i < rowsselected.length - 1)
							sbf.append(nl);
					}
					StringSelection stsel = new StringSelection(sbf.toString());
					// The StringSelection is both the contents and the clipboard owner.
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
				}
			}
		});

		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnMarginChanged(ChangeEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});

		// Only in the designer are interactive column resizes written back into the column
		// attributes, through ColumnResizeListener.
		if (FPMISystem.getMode().isDesigner()) {
			table.getColumnModel().addColumnModelListener(new ColumnResizeListener());
		}

		EventDelegateDispatcher.initializeDispatchers(table, this);
	}

	@Override
	public void localeChanged(Locale newLocale) {
		// Only renderers assigned to individual TableColumns are visited here;
		// TableColumn.getCellRenderer is null for columns that use the renderers registered with
		// setDefaultRenderer.
		super.localeChanged(newLocale);
		if (table != null) {
			TableColumnModel model = table.getColumnModel();
			for (int i = 0; i < model.getColumnCount(); i++) {
				// Renderers of other types are skipped, since only HMITableCellRenderer uses the
				// locale for its cached number and date formatters.
				TableCellRenderer cellRenderer = model.getColumn(i).getCellRenderer();
				if (cellRenderer instanceof HMITableCellRenderer) {
					((HMITableCellRenderer) cellRenderer).localeChanged(newLocale);
				}
			}
		}
		revalidate();

	}

	/**
	 * Designer-only listener that turns column drags into stored widths. When run finds at least
	 * one changed width, it publishes a new attributes dataset built from the current map. It
	 * passes false so the map is not rebuilt from that dataset and the two setters do not call
	 * each other again.
	 */
	private class ColumnResizeListener implements TableColumnModelListener, Runnable {
		public void run() {
			// With no columns in either the view or the model there is nothing to record, which
			// happens when the data is empty.
			if (table.getColumnModel().getColumnCount() > 0 && table.getModel().getColumnCount() > 0) {
				if (updateWidths()) {
					if (columnAttributes != null) {
						// The map updateWidths has just changed is wrapped as a dataset; the false
						// flag keeps the map object itself in place.
						setColumnAttributesData(new ColumnAttributesDataSet(columnAttributes), false);
					}
				}
			}
		}

		public void columnMarginChanged(ChangeEvent e) {
			// A drag fires a margin change for every step, so the update is queued through
			// EDTUtil.coalescingInvokeLater with this listener as the task and 100 as the delay
			// argument, and it is not run once per event.
			EDTUtil.coalescingInvokeLater(this, 100);
		}

		public void columnAdded(TableColumnModelEvent e) {
		}

		public void columnRemoved(TableColumnModelEvent e) {
		}

		public void columnMoved(TableColumnModelEvent e) {
		}

		public void columnSelectionChanged(ListSelectionEvent e) {
		}
	}

	@Override
	protected void onStartup() {
		// When initialRowSelection is -1, setRowSelectionInterval fails its range check and clears
		// the selection, so a new table starts with nothing selected.
		setRowSelectionInterval(initialRowSelection, initialRowSelection);
		super.onStartup();
	}

	/**
	 * Each entry wraps the table's current default for that class. The wrapped renderer draws only
	 * cells treated as booleans, and the wrapper draws every other cell itself.
	 */
	protected void initRenderers() {
		table.setDefaultRenderer(String.class, new HMITableCellRenderer(table.getDefaultRenderer(String.class)));
		table.setDefaultRenderer(Number.class, new HMITableCellRenderer(table.getDefaultRenderer(Number.class)));
		table.setDefaultRenderer(Double.class, new HMITableCellRenderer(table.getDefaultRenderer(Double.class)));
		table.setDefaultRenderer(Float.class, new HMITableCellRenderer(table.getDefaultRenderer(Float.class)));
		table.setDefaultRenderer(Boolean.class, new HMITableCellRenderer(table.getDefaultRenderer(Boolean.class)));
		table.setDefaultRenderer(Date.class, new HMITableCellRenderer(table.getDefaultRenderer(Date.class)));
	}

	/**
	 * Installs a cell editor on each view column whose name matches a NAME row of the attributes
	 * dataset, built by ColumnEditorResolver from the matching map entry. It does nothing until
	 * the data has columns and the attributes dataset is set. setData calls it when data first
	 * gets columns, and the attribute setters and the click-count and touchscreen setters call it
	 * too.
	 */
	private void addTableEditors() {
		if (data.getColumnCount() > 0 && columnAttributesData != null) {
			for (int i = 0; i < table.getColumnCount(); i++) {
				// JTable.getColumnName converts the view index to a model index first, so this is
				// the dataset column name, the same key the attributes map uses.
				String columnName = table.getColumnName(i);
				for (int row = 0; row < columnAttributesData.getRowCount(); row++) {
					String name = (String) columnAttributesData.getValueAt(row, "NAME");
					if (TypeUtilities.equals(name, columnName)) {
						TableColumn column = table.getColumnModel().getColumn(i);
						Class columnClass = table.getColumnClass(i);
						ColumnEditorResolver cer = new ColumnEditorResolver(this);
						// The map is taken from the same dataset by setColumnAttributesData, so a
						// name found in the dataset normally has an entry here.
						TableCellEditor editor = cer.getEditorForColumn(columnClass, columnAttributes.get(name));

						column.setCellEditor(editor);
					}
				}
			}
		}
	}

	// ************************** Properties & Accessors
	// ******************************
	@Override
	public String toString() {
		return "PMITable[" + getName() + "]";
	}

	/**
	 * Returns the sorting model, so row indexes passed to it are view rows, not dataset rows.
	 */
	public TableModel getModel() {
		return this.sortModel;
	}

	/**
	 * Updates inner table name when name is set.
	 * 
	 * @param newName
	 *            String: Name to set table and scrollpane to
	 */
	@Override
	public void setName(String newName) {
		// If the parent VisionContainer vetoes the change, the method returns with both the
		// component name and the inner table name unchanged.
		String oldName = getName();

		if (getParent() != null && getParent() instanceof VisionContainer) {
			VisionContainer parent = (VisionContainer) getParent();
			try {
				parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
			} catch (PropertyVetoException vetoed) {
				return;
			}
			super.setName(newName);
		} else {
			super.setName(newName);
		}

		if (table != null) {
			// The inner table gets the component name with "->view" appended; a component named
			// "Table" gives "Table->view".
			table.setName(newName + "->view");
		}
	}

	/**
	 * Returns attributes for the column, or DEFAULT_ATTRIBUTES if the column
	 * doesn't exist.
	 * 
	 * @param id
	 *            Object: Id of column to return attributes for
	 * @return ColumnAttributes for column specified by 'id'.
	 */
	public ColumnAttributes getColumnAttributes(Object id) {
		// Returns the shared DEFAULT_ATTRIBUTES when the id is null, when the map is null or when
		// the id is not a key. Callers that write must copy the result, as updateWidths does.
		return id == null || columnAttributes == null || !columnAttributes.containsKey(id) ? DEFAULT_ATTRIBUTES : columnAttributes
				.get(id);
	}

	public Dataset getColumnAttributesData() {
		return columnAttributesData;
	}

	/**
	 * Updates column width for a specific column.
	 * 
	 * @param idx
	 *            int: Column index to set
	 * @param width
	 *            int: Column width
	 */
	@ScriptFunction
	public void setColumnWidth(@ScriptArg("column") int idx, @ScriptArg("width") int width) {
		// idx is a view column index; indexes out of range are ignored. Only the preferred width
		// is set, so the width shown still depends on the auto-resize mode.
		TableColumnModel model = table.getColumnModel();
		if (idx >= 0 && idx < model.getColumnCount()) {
			model.getColumn(idx).setPreferredWidth(width);
		}
	}

	/**
	 * Update column label
	 */
	@ScriptFunction
	public void setColumnLabel(@ScriptArg("column") int idx, @ScriptArg("label") String label) {
		// The header value is cast to ColumnHeaderInfo, as writeHTML also does. Only the label
		// shown changes; getColumnId and the attribute keys still use the dataset column name.
		TableColumnModel model = table.getColumnModel();
		if (idx >= 0 && idx < model.getColumnCount()) {
			TableColumn tc = model.getColumn(idx);
			ColumnHeaderInfo chi = (ColumnHeaderInfo) tc.getHeaderValue();
			chi.setDisplay(label);
		}

		// Update the UI
		if (isHeaderVisible()) {
			table.getTableHeader().repaint();
		}
	}

	/**
	 * idx is a model column index. The returned name is the key for getColumnAttributes and for
	 * the attributes dataset's NAME column.
	 */
	public String getColumnId(int idx) {
		return this.sortModel.getColumnName(idx);
	}

	/**
	 * @return integer Row index for selected item in this table.
	 */
	@ScriptFunction
	public int getSelectedRow() {
		// Converts the selected view row to a dataset row so scripts see stable indexes while the
		// table is sorted.
		return sortModel.translateRowToIndex(table.getSelectedRow());
	}

	@ScriptFunction
	public void setSelectedRow(@ScriptArg("row") int row) {
		// -1 clears the selection. Any other row out of range also clears it, through the range
		// check in setRowSelectionInterval.
		if (row == -1) {
			table.clearSelection();
		} else {
			setRowSelectionInterval(row, row);
		}
	}

	/**
	 * Dataset of data associated with this table component.
	 * 
	 * @return DataSet associated with this table
	 */
	@Override
	public Dataset getData() {
		return this.data;
	}

	/**
	 * Sets new DataSet of data into this table. Attempts to retain selections
	 * if the columns selected are still in the dataset (i.e. they were not
	 * removed).
	 * 
	 * @param newDataset
	 *            DataSet to set.
	 */
	public void setData(Dataset newDataset) {
		// A null dataset is replaced by an empty one, which keeps the field non-null for the
		// models and renderers.
		if (newDataset == null) {
			newDataset = new BasicDataset(new ArrayList(0), new ArrayList(0), new Object[0][]);
		}

		Dataset oldDataset = this.data;
		// The old view selection is saved before the model change resets it. The sorted maximum
		// row and column decide whether every saved index still fits the new data.
		int[] selRows = table.getSelectedRows();
		int[] selCols = table.getSelectedColumns();
		Arrays.sort(selRows);
		Arrays.sort(selCols);
		// With nothing selected, the maximum is Integer.MAX_VALUE, which can never fit, so events
		// stay on.
		int maxRow = selRows.length > 0 ? selRows[selRows.length - 1] : Integer.MAX_VALUE;
		int maxCol = selCols.length > 0 ? selCols[selCols.length - 1] : Integer.MAX_VALUE;

		// Events stay on when a saved index falls outside the new data, so listeners see the
		// selection shrink. For example, rows 2 and 5 selected with 4 new rows gives a maximum of
		// 5, which is at least 4, so events stay on.
		if (maxRow >= newDataset.getRowCount() || maxCol >= newDataset.getColumnCount()) {
			// do nothing
		} else {
			// halt propogation of selection change events. We'll reselect the
			// previous indexes, and don't want it to appear to events outside
			// of PMITable like that that row changed selection indexes.
			relayListener.setHaltEvents(true);
		}

		try {
			this.data = newDataset;
			// fireTableStructureChanged makes the JTable clear its selection, which is why the
			// saved indexes are added back below.
			rootModel.update();

			// Rows and columns are added back by view index, and only where they fit the new row
			// and column counts.
			for (int row : selRows) {
				if (row < sortModel.getRowCount()) {
					table.getSelectionModel().addSelectionInterval(row, row);
				}
			}
			for (int col : selCols) {
				if (col < table.getColumnModel().getColumnCount()) {
					table.getColumnModel().getSelectionModel().addSelectionInterval(col, col);
				}
			}
			// Passing null as the old value when the same instance is set again makes sure the
			// property change still fires, since PropertyChangeSupport drops events whose old and
			// new values are equal and non-null.
			firePropertyChange("data", oldDataset == newDataset ? null : oldDataset, newDataset);
		} finally {
			// In a finally block so the relay listener starts firing again even if the model
			// update throws.
			relayListener.setHaltEvents(false);
		}

		// set selected row
		if (this.initialRowSelection >= 0 && (oldDataset == null || oldDataset.getRowCount() == 0)
				&& this.initialRowSelection < newDataset.getRowCount()) {
			// The initial row is applied only when the previous data was null or empty, so
			// reloading data keeps a user's selection. For example, with initialRowSelection 0, an
			// old dataset of 0 rows and a new one of 10, row 0 is selected.
			setRowSelectionInterval(this.initialRowSelection, this.initialRowSelection);
		}

		// Editors are built only when the previous data had no columns, that is when real data
		// first arrives; the attribute setters rebuild them after that.
		if (oldDataset == null || oldDataset.getColumnCount() == 0) {
			addTableEditors();
		}
	}

	/**
	 * Prints the table, with an optional header format and footer format: These
	 * formats derive from java.text.MessageFormat.
	 */
	@ScriptFunction
	@KeywordArgs(names = { "fitWidth", "headerFormat", "footerFormat", "showDialog", "landscape" }, types = { Boolean.class,
			String.class, String.class, Boolean.class, Boolean.class })
	public boolean print(PyObject[] pyArgs, String[] keywords) {
		// Defaults: fit to width, no header, a footer of "Page {0}", print dialog shown, portrait
		// orientation.
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PMITable.class, "print");
		boolean fitWidth = args.getBooleanArg("fitWidth", true);
		String headerFormat = args.getStringArg("headerFormat");
		String footerFormat = args.getStringArg("footerFormat", "Page {0}");
		boolean showDialog = args.getBooleanArg("showDialog", true);
		boolean landscape = args.getBooleanArg("landscape", false);

		// The popup context brackets the modal print dialog; endPopup runs in the finally block
		// whatever the outcome.
		WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();

		try {
			context.startPopup();

			JTable.PrintMode printMode = fitWidth ? JTable.PrintMode.FIT_WIDTH : JTable.PrintMode.NORMAL;

			// JTable's printable fills argument {0} with the page number, so the default footer
			// prints "Page 1", "Page 2" and so on; a null format prints nothing there.
			MessageFormat headerFormatArg = headerFormat == null ? null : new MessageFormat(headerFormat);
			MessageFormat footerFormatArg = footerFormat == null ? null : new MessageFormat(footerFormat);

			return _print(table, printMode, headerFormatArg, footerFormatArg, showDialog, landscape);
		} catch (PrinterException e) {
			ErrorUtil.showError("Error printing.", e);
			return false;
		} finally {
			context.endPopup();
		}
	}

	/**
	 * Prints the contents of the given table. A null header or footer format
	 * prints no header or footer. Any cell edit in progress is stopped, or
	 * cancelled if it can't be stopped.
	 * 
	 * @param table
	 *            print the contents of this table
	 * @param printMode
	 *            the mode of printing
	 * @param headerFormat
	 *            the header format
	 * @param footerFormat
	 *            the footer format
	 * @param showPrintDialog
	 *            whether or not to display a print dialog
	 * @param landscape
	 *            orientation of page
	 * @return false if the print dialog was cancelled, true otherwise
	 * @throws PrinterException
	 *             if an error was encountered while printing
	 * @throws HeadlessException
	 *             if a print dialog is requested in a headless environment
	 */
	static boolean _print(final JTable table, final JTable.PrintMode printMode, final MessageFormat headerFormat,
			final MessageFormat footerFormat, final boolean showPrintDialog, final boolean landscape) throws PrinterException,
			HeadlessException {
		// When a dialog is requested without a display, it throws before the editor or the printer
		// job is touched.
		boolean isHeadless = GraphicsEnvironment.isHeadless();

		if (isHeadless) {
			if (showPrintDialog) {
				throw new HeadlessException("Can't show print dialog.");
			}
		}

		// Any cell edit in progress is committed, or dropped if the editor refuses, so the
		// printout shows stored values and not a half-typed one.
		if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
			table.getCellEditor().cancelCellEditing();
		}

		PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		// The job comes from FPMIPrinterJob and not directly from PrinterJob.getPrinterJob.
		PrinterJob job = FPMIPrinterJob.getPrinterJob();
		Printable printable = table.getPrintable(printMode, headerFormat, footerFormat);
		job.setPrintable(printable);

		// The same attribute set goes to both the dialog and print, so the dialog shows the
		// requested orientation and any change the user makes there carries into the print call.
		if (landscape) {
			attr.add(OrientationRequested.LANDSCAPE);
		} else {
			attr.add(OrientationRequested.PORTRAIT);
		}

		// Cancelling the dialog returns false without printing.
		if (showPrintDialog && !job.printDialog(attr)) {
			return false;
		}
		job.print(attr);
		return true;
	}

	public void sortByColumn(String columnName) {
		// Sorts ascending by default.
		sortByColumn(columnName, true);
	}

	@ScriptFunction
	public void sortByColumn(@ScriptArg("columnName") String columnName, @ScriptArg(value = "asc", optional = true) boolean ascending) {
		if (this.data != null && columnName != null) {
			try {
				// columnName is looked up among the dataset columns, so this is a model index. An
				// unknown name shows up as ArrayIndexOutOfBoundsException, which is logged as a
				// warning and not passed to the script.
				int index = this.data.getColumnIndex(columnName);
				this.sortModel.sortByColumn(index, ascending);
			} catch (ArrayIndexOutOfBoundsException ex) {
				Logger.getLogger(this.getClass()).warn("Cannot sort by column that doesn't exist: \"" + columnName + "\"");
			}
		}
	}

	@ScriptFunction
	public void sortOriginal() {
		// Returns the rows to dataset order.
		this.sortModel.sortOriginal();
	}

	@ScriptFunction
	public String getDataAsHTML(@ScriptArg("title") String title, @ScriptArg("width") int width) {
		// StringWriter does not fail on write, so the ignored IOException is only what the
		// writeHTML signature requires.
		StringWriter fw = new StringWriter();
		try {
			writeHTML(fw, title, width);
		} catch (IOException e) {
			// IGNORE
		}
		return fw.toString();
	}

	private void writeHTML(Writer fw, String title, int width) throws IOException {
		// Writes a whole HTML page: a style block for the cell borders, then one header row and
		// one row per data row. Columns follow the column model's view order and rows follow the
		// sort model.
		String NEWLINE = System.getProperty("line.separator");

		// Write HTML Header
		fw.write("<html><head><title>");
		fw.write(title);
		fw.write("</title>" + NEWLINE);
		fw.write("<style type='text/css'>" + NEWLINE);
		fw.write("td { border-left: solid 1px #AAAAAA; border-top: solid 1px #AAAAAA; }" + NEWLINE);
		fw.write("th { border-left: solid 1px #AAAAAA; border-top: solid 1px #AAAAAA; background-color: #EEECE8}" + NEWLINE);
		fw.write("table { border-right: solid 1px #AAAAAA; border-bottom: solid 1px #AAAAAA; }" + NEWLINE);
		fw.write("</style>" + NEWLINE);
		fw.write("</head>" + NEWLINE);
		fw.write("<body>" + NEWLINE);

		// Write Table Header
		fw.write("<table cellspacing='0' width='" + width + "px'>" + NEWLINE);
		fw.write("<tr style='border:1px;'>");
		fw.write(NEWLINE);

		// Write out all the column headers
		for (int c = 0; c < table.getColumnModel().getColumnCount(); c++) {
			String display = ((ColumnHeaderInfo) table.getColumnModel().getColumn(c).getHeaderValue()).getDisplay().toString();
			// Calculate the weight of this column
			int cWidth = (int) (((float) table.getColumnModel().getColumn(c).getWidth() / (float) getWidth()) * width);

			fw.write("\t<th width='" + cWidth + "'>");
			// Header labels that are Swing HTML strings lose their leading "<html>" tag, in any
			// letter case, so they can be placed inside the th element; only that opening tag is
			// removed.
			if (display.toLowerCase().startsWith("<html>")) {
				display = display.substring("<html>".length(), display.length());
			}
			fw.write(display);
			fw.write("</th>");
			fw.write(NEWLINE);
		}
		fw.write("</tr>");
		fw.write(NEWLINE);

		StringBuilder tempText = new StringBuilder();

		// Values are read through table.getModel(), the sort model, so r is a view row and the
		// export follows the sort order on screen.
		for (int r = 0; r < data.getRowCount(); r++) {
			fw.write("<tr>");
			fw.write(NEWLINE);
			for (int c = 0; c < table.getColumnModel().getColumnCount(); c++) {
				int realColNum = table.getColumnModel().getColumn(c).getModelIndex();
				Object val = table.getModel().getValueAt(r, realColNum);
				fw.write("\t");
				// c is passed as the view column because renderAsHTML converts it itself. The
				// shared text buffer is cleared after each cell so the next cell starts empty.
				renderer.renderAsHTML(table, val, r, c, fw, tempText);
				tempText.setLength(0);
				fw.write(NEWLINE);
			}
			fw.write("</tr>");
			fw.write(NEWLINE);
		}
		fw.write(NEWLINE + "</table></body></html>");
	}

	@ScriptFunction
	public String exportHTML(@ScriptArg("filename") String filename, @ScriptArg("title") final String title,
			@ScriptArg("width") final int width) {
		// The writing task calls the same writeHTML as getDataAsHTML, so the file matches the
		// string export; the extension and description are passed to FPMIFileUtilities.saveToFile.
		return FPMIFileUtilities.saveToFile(this, filename, "html", "HTML Files", new ClientFileUtilities.CharFileWritingTask() {
			public void writeToFile(Writer fw) throws IOException {
				writeHTML(fw, title, width);
			}
		});
	}

	// *********************************** Component-to-Table Accessors
	@Override
	public Color getBackground() {
		return super.getBackground();
	}

	@Override
	public Color getForeground() {
		return super.getForeground();
	}

	@Override
	public Font getFont() {
		return super.getFont();
	}

	@Override
	public void setBackground(Color color) {
		// Only the outer component keeps a translucent color. For example, a red with alpha 128
		// becomes opaque red for the table and the viewport, which fills the area below the last
		// row.
		super.setBackground(color);
		if (this.table != null) {

			// The table itself always gets an opaque version of the color
			if (color != null && color.getAlpha() < 255) {
				color = new Color(color.getRed(), color.getGreen(), color.getBlue());
			}

			this.table.setBackground(color);

			if (getViewport() != null) {
				getViewport().setBackground(color);
			}
		}
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		if (this.table != null) {
			this.table.setForeground(color);
		}
	}

	private boolean componentEnabled = true;

	public boolean isComponentEnabled() {
		return componentEnabled;
	}

	public void setComponentEnabled(boolean componentEnabled) {
		this.componentEnabled = componentEnabled;
		// Only the inner table's enabled state changes, so the scroll pane still scrolls while
		// cells can't be selected or edited.
		evaluateEnabled();
	}

	public void evaluateEnabled() {

		// Enabled only when the componentEnabled property is true and the client property
		// "vision-disabled-permissions" is not Boolean.TRUE.
		table.setEnabled(isComponentEnabled()
				&& !Boolean.TRUE.equals(getClientProperty(
				"vision-disabled-permissions")));
	}

	/**
	 * The renderer calls ExtensionFunction.invoke with this component and the names
	 * getDisplayTextAt, getForegroundAt and getBackgroundAt, passing the value it computed as the
	 * default.
	 */
	Map<String, ExtensionFunction> extensionFunctions = null;

	public Map<String, ExtensionFunction> getExtensionFunctions() {
		return this.extensionFunctions;
	}

	public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
		this.extensionFunctions = map;
	}

	/**
	 * Selection colors live only on the inner table. getColors uses opaque ones as they are and
	 * blends translucent ones with the cell color.
	 */
	public Color getSelectionBackground() {
		return this.table.getSelectionBackground();
	}

	public Color getSelectionForeground() {
		return this.table.getSelectionForeground();
	}

	public void setSelectionBackground(Color selectionBackground) {
		this.table.setSelectionBackground(selectionBackground);
	}

	public void setSelectionForeground(Color selectionForeground) {
		this.table.setSelectionForeground(selectionForeground);
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		if (table != null) {
			table.setFont(f);
		}
	}

	public Font getHeaderFont() {
		return headerFont;
	}

	/**
	 * findHeader returns the live header or, while it is hidden, the stored one, so the font still
	 * reaches a hidden header and shows when it comes back.
	 */
	public void setHeaderFont(Font headerFont) {
		this.headerFont = headerFont;
		findHeader().setFont(headerFont);
	}

	public Color getHeaderForeground() {
		return headerForeground;
	}

	public void setHeaderForeground(Color headerForeground) {
		this.headerForeground = headerForeground;
		findHeader().setForeground(headerForeground);

	}

	/**
	 * Always false, so the property never stays on; setting it to true fills the table with sample
	 * data once.
	 */
	public boolean isTest() {
		return false;
	}

	public void setTest(boolean test) {
		if (test) {
			ArrayList<String> names = new ArrayList<String>();
			names.add("Col 1");
			names.add("Col 2");
			names.add("Col 3");
			ArrayList<Class<?>> types = new ArrayList<Class<?>>();
			types.add(Integer.class);
			types.add(String.class);
			types.add(Double.class);
			Random r = new Random();
			// BasicDataset takes its data by column, data[column][row], so this is 3 columns of
			// 150 rows. Column 0 holds integers 0 to 99, column 1 holds "Test Row n" with n from 0
			// to 19, and column 2 holds doubles from 0 up to but not including 100.
			Object[][] data = new Object[3][150];

			for (int i = 0; i < data[0].length; i++) {
				data[0][i] = new Integer(r.nextInt(100));
				data[1][i] = new String("Test Row " + r.nextInt(20));
				data[2][i] = new Double(r.nextDouble() * 100.0d);
			}

			Dataset ds = new BasicDataset(names, types, data);
			this.setData(ds);
		}
	}

	@Deprecated
	public void setHideFirstColumn(boolean b) {
		// Acts on the first dataset column by name and creates the map or its entry if needed.
		// Only the map is changed here, and fireColumnAttributesUpdated rebuilds the columns from
		// it.
		if (data != null && data.getColumnCount() > 0) {
			String name = (String) data.getColumnNames().get(0);
			if (columnAttributes == null) {
				columnAttributes = new HashMap<String, ColumnAttributes>();
			}
			ColumnAttributes attr = columnAttributes.get(name);
			if (attr == null) {
				attr = new ColumnAttributes();
			}

			attr.setHidden(b);
			columnAttributes.put(name, attr);
			fireColumnAttributesUpdated();
		}
	}

	/**
	 * The cast depends on the column model still being the HMITableColumnModel installed by the
	 * constructor; autoCreate rebuilds the view columns from the current attributes.
	 */
	protected void fireColumnAttributesUpdated() {
		((HMITableColumnModel) table.getColumnModel()).autoCreate();
	}

	public int getBackgroundColorMode() {
		return this.backgroundColorMode;
	}

	public Color getOddBackground() {
		return this.oddBackground;
	}

	public void setBackgroundColorMode(int i) {
		// Any int is accepted. Values other than BG_ALTERNATING and BG_MAPPED match no case in
		// getColors and keep the component background.
		this.backgroundColorMode = i;
		repaint();
	}

	public void setOddBackground(Color color) {
		this.oddBackground = color;
		repaint();
	}

	public ColorStateTable getMappingTable() {
		return this.mappingTable;
	}

	public void setMappingTable(ColorStateTable table) {
		// The new table's own fallback colors non-numeric cells; the white fallback set in the
		// constructor belongs only to the table it replaces.
		this.mappingTable = table;
	}

	/** @deprecated use mappingColumnId instead */
	@Deprecated
	public void setMappingColumn(int i) {
		this.mappingColumn = i;
	}

	public String getMappingColumnId() {
		return mappingColumnId;
	}

	public void setMappingColumnId(String mappingColumnId) {
		this.mappingColumnId = mappingColumnId;
	}

	public int getAutoResizeMode() {
		return this.table.getAutoResizeMode();
	}

	public void setAutoResizeMode(int i) {
		this.table.setAutoResizeMode(i);
	}

	/**
	 * Returns the full column attributes mapping table.
	 */
	public Map<String, ColumnAttributes> getColumnAttributes() {
		return columnAttributes;
	}

	/**
	 * Walks the view columns up to the smaller of the view and model column counts and stores each
	 * changed preferred width in the map under the model column name. It returns true if any entry
	 * changed, which makes ColumnResizeListener republish the dataset.
	 */
	public boolean updateWidths() {
		boolean widthUpdated = false;
		for (int c = 0; c < this.table.getColumnModel().getColumnCount() && c < this.table.getModel().getColumnCount(); c++) {
			TableColumn tc = this.table.getColumnModel().getColumn(c);
			String columnId = getColumnId(tc.getModelIndex());

			// a preferred width of 100 is treated as the default and not
			// recorded
			if (tc.getPreferredWidth() != 100) {
				ColumnAttributes attr = getColumnAttributes(columnId);

				// use a fresh copy instead of a missing or the shared default
				// attribute
				if (attr == null || attr == DEFAULT_ATTRIBUTES) {
					attr = new ColumnAttributes();
				}

				// if they do differ, go ahead and use the new width
				if (tc.getPreferredWidth() != attr.getWidth()) {
					attr.setWidth(tc.getPreferredWidth());
					// The map is created on first use, when no attributes have been set yet.
					if (columnAttributes == null) {
						columnAttributes = new HashMap<String, ColumnAttributes>();
					}
					columnAttributes.put(columnId, attr);
					widthUpdated = true;
				}
			}
		}

		return widthUpdated;
	}

	@Override
	public void setColumnAttributes(Map<String, ColumnAttributes> columnAttributes) {
		setColumnAttributes(columnAttributes, true);
		addTableEditors();
	}

	/**
	 * A private setter that conditionally sets the columnAttributesDataset as
	 * well.
	 * 
	 * @param columnAttributes
	 *            the new map
	 * @param setDataToo
	 *            whether we set the dataset property as well
	 */
	private void setColumnAttributes(Map<String, ColumnAttributes> columnAttributes, boolean setDataToo) {
		this.columnAttributes = columnAttributes;
		fireColumnAttributesUpdated();

		if (setDataToo) {
			// Builds the dataset form from the map just stored so both forms describe the same
			// columns.
			setColumnAttributesData(new ColumnAttributesDataSet(this.columnAttributes), false);
		}
	}

	public void setColumnAttributesData(Dataset columnAttributesData) {
		setColumnAttributesData(columnAttributesData, true);
		addTableEditors();
	}

	/**
	 * Stores the dataset and fires a columnAttributesData change. When setMapToo is true it
	 * rebuilds the map with ColumnAttributesMap.create and passes false, so the dataset is not
	 * rebuilt in turn.
	 */
	private void setColumnAttributesData(Dataset columnAttributesData, boolean setMapToo) {
		Dataset old = this.columnAttributesData;

		this.columnAttributesData = columnAttributesData;
		firePropertyChange("columnAttributesData", old, this.columnAttributesData);

		if (setMapToo) {
			setColumnAttributes(ColumnAttributesMap.create(this.columnAttributesData, ColumnAttributes.class), false);
		}
	}

	public TableCellRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Copies the preferred widths of the configuration into the column
	 * attributes.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void setColumnConfiguration(ColumnConfig config) {
		// Copies widths for as many leading dataset columns as both the array and the dataset
		// have; 5 widths over 3 columns set only the first 3. Nothing happens while data is null.
		if (this.data != null) {
			if (columnAttributes == null) {
				columnAttributes = new HashMap<String, ColumnAttributes>();
			}

			for (int i = 0; i < config.prefWidths.length && i < this.data.getColumnCount(); i++) {
				String name = (String) this.data.getColumnNames().get(i);
				ColumnAttributes attr = columnAttributes.get(name);
				if (attr == null) {
					attr = new ColumnAttributes();
				}
				attr.setWidth(config.prefWidths[i]);
				columnAttributes.put(name, attr);
			}

			fireColumnAttributesUpdated();
		}
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	/**
	 * Takes a ListSelectionModel constant such as SINGLE_SELECTION and also stores it, so
	 * getSelectionMode returns it without asking the table.
	 */
	public void setSelectionMode(int i) {
		this.selectionMode = i;
		this.table.setSelectionMode(i);
	}

	/**
	 * These two flags also decide what Ctrl+C copies: row-only selection copies whole rows, and
	 * column-only selection copies whole columns.
	 */
	public boolean getColumnSelectionAllowed() {
		return this.table.getColumnSelectionAllowed();
	}

	public boolean getRowSelectionAllowed() {
		return this.table.getRowSelectionAllowed();
	}

	/**
	 * Sets whether the columns of the inner table can be selected.
	 */
	public void setColumnSelectionAllowed(boolean columnSelectionAllowed) {
		this.table.setColumnSelectionAllowed(columnSelectionAllowed);
	}

	public void setRowSelectionAllowed(boolean rowSelectionAllowed) {
		this.table.setRowSelectionAllowed(rowSelectionAllowed);
	}

	public boolean getShowHorizontalLines() {
		return this.table.getShowHorizontalLines();
	}

	public boolean getShowVerticalLines() {
		return this.table.getShowVerticalLines();
	}

	public Color getGridColor() {
		return this.table.getGridColor();
	}

	public void setShowHorizontalLines(boolean showHorizontalLines) {
		this.table.setShowHorizontalLines(showHorizontalLines);
	}

	public void setShowVerticalLines(boolean showVerticalLines) {
		this.table.setShowVerticalLines(showVerticalLines);
	}

	public void setGridColor(Color gridColor) {
		this.table.setGridColor(gridColor);
	}

	public int getClickCountToStart() {
		return this.clickCountToStart;
	}

	/**
	 * Set the number of clicks to begin editing, defaults to 2. The cell
	 * editors are rebuilt if the component is already running.
	 */
	public void setClickCountToStart(int clickCountToStart) {
		this.clickCountToStart = clickCountToStart;
		if (context != null) {
			addTableEditors();
		}
	}

	/**
	 * @return the model index of the currently selected column.
	 */
	@ScriptFunction
	public int getSelectedColumn() {
		// JTable returns -1 when no column is selected, and columnIndexToModelIndex passes
		// out-of-range values through as -1.
		return columnIndexToModelIndex(table.getSelectedColumn());
	}

	/**
	 * @return the model index of the column specified by the view columnIndex.
	 *         If the column cannot be translated (columnIndex is out of range)
	 *         this method will return -1.
	 */
	public int columnIndexToModelIndex(int columnIndex) {
		TableColumnModel cm = table.getColumnModel();
		if (columnIndex > -1 && columnIndex < cm.getColumnCount()) {
			return cm.getColumn(columnIndex).getModelIndex();
		}
		return -1;
	}

	/**
	 * @return the view index of the column specified by the model index, or
	 *         -1 if no column has that model index.
	 */
	public int modelIndexToColumnIndex(int modelIndex) {
		// A linear search of the view columns. A model column with no view column returns -1,
		// which the selection methods below treat as out of range.
		TableColumnModel cm = table.getColumnModel();
		for (int c = 0; c < cm.getColumnCount(); c++) {
			if (cm.getColumn(c).getModelIndex() == modelIndex) {
				return c;
			}
		}
		return -1;
	}

	/**
	 * Sets the first selected column to the column at the specified model
	 * columnIndex. If the column index falls out of range, does nothing.
	 */
	@ScriptFunction
	public void setSelectedColumn(@ScriptArg("column") int col) {
		// The model index is translated by setColumnSelectionInterval; its boolean result is
		// dropped, so an unknown column just leaves the selection as it was.
		setColumnSelectionInterval(col, col);
	}

	@ScriptFunction
	public int getSelectedColumnCount() {
		return table.getSelectedColumnCount();
	}

	/**
	 * @return the MODEL indices of the selected columns.
	 */
	@ScriptFunction
	public int[] getSelectedColumns() {
		// Each view index is replaced in place by its model index, giving -1 for any that can't be
		// converted.
		int[] columns = table.getSelectedColumns();
		for (int i = 0; i < columns.length; i++) {
			columns[i] = columnIndexToModelIndex(columns[i]);
		}
		return columns;
	}

	/**
	 * @return the number of selected rows
	 */

	@ScriptFunction
	public int getSelectedRowCount() {
		return table.getSelectedRowCount();
	}

	@ScriptFunction
	public int[] getRowsInViewOrder() {
		// Returns the sort model's index array, which gives the order of rows as currently sorted.
		return sortModel.getIndexes();
	}

	public int getInitialRowSelection() {
		return initialRowSelection;
	}

	public void setInitialRowSelection(int initialRowSelection) {
		this.initialRowSelection = initialRowSelection;
	}

	/**
	 * Equivalent of calling {@link #getSelectedRow()} when in single select
	 * mode, only multiselect tables would care about past the first which is
	 * included anyhow.
	 * 
	 * @return the currently selected rows, in MODEL index.
	 */
	@ScriptFunction
	public int[] getSelectedRows() {
		// Converts each selected view row to its dataset row; the result is in view order, not
		// sorted by dataset index.
		int[] rows = table.getSelectedRows();
		int[] actual = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			actual[i] = sortModel.translateRowToIndex(rows[i]);
		}
		return actual;
	}

	/**
	 * @param row
	 *            MODEL row index
	 * @param column
	 *            MODEL column index
	 */
	@ScriptFunction
	public boolean isCellSelected(@ScriptArg("row") int row, @ScriptArg("column") int column) {
		// Both indexes go from model to view before asking the JTable, so the answer stays right
		// while the table is sorted.
		return table.isCellSelected(sortModel.translateIndexToRow(row), modelIndexToColumnIndex(column));
	}

	/**
	 * @param column
	 *            MODEL column index
	 */
	@ScriptFunction
	public boolean isColumnSelected(@ScriptArg("column") int column) {
		return table.isColumnSelected(modelIndexToColumnIndex(column));
	}

	/**
	 * @param row
	 *            MODEL row index
	 */
	@ScriptFunction
	public boolean isRowSelected(@ScriptArg("row") int row) {
		return table.isRowSelected(sortModel.translateIndexToRow(row));
	}

	/**
	 * @param index0
	 *            MODEL column index
	 * @param index1
	 *            MODEL column index
	 */
	@ScriptFunction
	public boolean setColumnSelectionInterval(@ScriptArg("index0") int index0, @ScriptArg("index1") int index1) {
		// An unknown model column converts to -1, fails the range check and returns false without
		// changing the selection.
		index0 = modelIndexToColumnIndex(index0);
		index1 = modelIndexToColumnIndex(index1);
		if (index0 >= 0 && index0 < table.getColumnCount() && index1 >= 0 && index1 < table.getColumnCount()) {
			table.setColumnSelectionInterval(index0, index1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param index0
	 *            MODEL row index
	 * @param index1
	 *            MODEL row index
	 */
	@ScriptFunction
	public boolean setRowSelectionInterval(@ScriptArg("index0") int index0, @ScriptArg("index1") int index1) {
		// The range check uses the table row count, which equals the dataset row count.
		// Out-of-range indexes clear the selection and return false; onStartup relies on this for
		// -1.
		if (index0 >= 0 && index0 < table.getRowCount() && index1 >= 0 && index1 < table.getRowCount()) {
			// Dataset rows are converted to view rows; if the sort shows dataset row 3 at the top,
			// selecting (3, 3) selects view row 0.
			table.setRowSelectionInterval(sortModel.translateIndexToRow(index0), sortModel.translateIndexToRow(index1));
			if (table.getColumnCount() > 0) {
				// Scrolls the first row of the interval into view at column 0, but only when there
				// is a column to measure a cell rectangle from.
				table.scrollRectToVisible(table.getCellRect(sortModel.translateIndexToRow(index0), 0, false));
			}
			return true;
		} else {
			table.clearSelection();
			return false;
		}
	}

	private int propertiesLoading = 0;

	public int getPropertiesLoading() {

		return this.propertiesLoading;
	}

	/**
	 * The loading counter of the LoadingMonitor interface; every set fires a propertiesLoading
	 * change, which is dropped when the value does not change.
	 */
	public void setPropertiesLoading(int i) {
		int old = this.propertiesLoading;
		this.propertiesLoading = i;

		firePropertyChange("propertiesLoading", old, this.propertiesLoading);
	}

	public int getRowHeight() {
		return this.table.getRowHeight();
	}

	public void setRowHeight(int rowHeight) {
		this.table.setRowHeight(rowHeight);
	}

	public boolean isHeaderVisible() {
		return headerVisible;
	}

	/**
	 * Hiding keeps the header in tableHeader and removes it from the table; showing puts it back.
	 * Setting the viewport view again re-adds the table, and that is where JTable configures the
	 * scroll pane's column header.
	 */
	public void setHeaderVisible(boolean headerVisible) {
		if (this.headerVisible != headerVisible) {
			this.headerVisible = headerVisible;
			if (headerVisible) {
				table.setTableHeader(tableHeader);
			} else {
				tableHeader = table.getTableHeader();
				table.setTableHeader(null);
			}
			setViewportView(table);
		}
	}

	/**
	 * Holds the header only while it is hidden and stays null until the first hide; it is
	 * transient, so it is not serialized.
	 */
	private transient JTableHeader tableHeader;

	/**
	 * The header setters go through here so their values apply whether the header is currently
	 * shown or hidden.
	 */
	private JTableHeader findHeader() {
		if (table.getTableHeader() != null) {
			return table.getTableHeader();
		}
		return tableHeader;
	}

	public boolean isResizingAllowed() {
		return resizingAllowed;
	}

	public void setResizingAllowed(boolean resizingAllowed) {
		this.resizingAllowed = resizingAllowed;
		findHeader().setResizingAllowed(resizingAllowed);
	}

	/**
	 * Relays selection to property listeners in model indexes. Because PropertyChangeSupport drops
	 * events whose values are equal, moving from dataset row 4 to 7 in the same column fires
	 * selectedRow 4 to 7 and no selectedColumn event. setData uses haltEvents to hide the
	 * selection being rebuilt.
	 */
	class SelectionRelayListener implements ListSelectionListener {
		protected boolean haltEvents = false;
		/**
		 * Start at -1 so the first real selection reports a change from "nothing selected".
		 */
		Integer lastSelectedRow = new Integer(-1);
		Integer lastSelectedCol = new Integer(-1);

		public void valueChanged(ListSelectionEvent evt) {
			if (haltEvents) {
				return;
			}

			// Selection events that are still adjusting are not filtered out, so a drag may fire
			// several changes, each holding the row reached so far.
			Integer newSelectedRow = new Integer(PMITable.this.sortModel.translateRowToIndex(PMITable.this.table.getSelectedRow()));
			Integer newSelectedCol = new Integer(PMITable.this.columnIndexToModelIndex(PMITable.this.table.getSelectedColumn()));

			PMITable.this.firePropertyChange("selectedRow", lastSelectedRow, newSelectedRow);
			PMITable.this.firePropertyChange("selectedColumn", lastSelectedCol, newSelectedCol);

			lastSelectedRow = newSelectedRow;
			lastSelectedCol = newSelectedCol;

			PMITable.this.repaint();
		}

		public void setHaltEvents(boolean haltEvents) {
			this.haltEvents = haltEvents;
		}
	}

	protected SelectionRelayListener relayListener;

	/**
	 * Selection is published as the selectedRow and selectedColumn properties. These three methods
	 * keep no listeners, and the getter returns an empty array.
	 */
	@Deprecated
	public void addTableSelectionListener(TableSelectionListener l) {

	}

	@Deprecated
	public void removeTableSelectionListener(TableSelectionListener l) {

	}

	@Deprecated
	public TableSelectionListener[] getTableSelectionListeners() {
		return new TableSelectionListener[0];
	}

	/**
	 * Listeners are told only after an edit has changed a value and the new dataset has been
	 * installed.
	 */
	public void addCellListener(CellListener listener) {
		listenerList.add(CellListener.class, listener);
	}

	public void removeCellListener(CellListener listener) {
		listenerList.remove(CellListener.class, listener);
	}

	public CellListener[] getCellListeners() {
		return listenerList.getListeners(CellListener.class);
	}

	private static class CustomTable extends JTable {
		CustomTable(TableModel dm, TableColumnModel cm) {
			super(dm, cm);
		}

		/**
		 * Sets the table header as the column header view of the enclosing
		 * scroll pane, and its border if the current one is a UI resource.
		 */
		@Override
		protected void configureEnclosingScrollPane() {
			// Puts the table header into the scroll pane's column header, but only when this table
			// is the viewport's main view.
			Container p = getParent();
			if (p instanceof JViewport) {
				Container gp = p.getParent();
				if (gp instanceof JScrollPane) {
					JScrollPane scrollPane = (JScrollPane) gp;
					// Make certain we are the viewPort's view and not, for
					// example, the rowHeaderView of the scrollPane -
					// an implementor of fixed columns might do this.
					JViewport viewport = scrollPane.getViewport();
					if (viewport == null || viewport.getView() != this) {
						return;
					}
					scrollPane.setColumnHeaderView(getTableHeader());
					Border border = scrollPane.getBorder();
					// An explicitly set border is kept; only a border from the look and feel is
					// swapped for the Table.scrollPaneBorder border.
					if (border instanceof javax.swing.plaf.UIResource) {
						Border scrollPaneBorder = UIManager.getBorder("Table.scrollPaneBorder");
						if (scrollPaneBorder != null) {
							scrollPane.setBorder(scrollPaneBorder);
						}
					}
				}
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			// Antialiasing is switched on for every paint of the table, grid lines and renderer
			// output included.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			super.paintComponent(g);
		}
	}

	@Deprecated
	public static class ColumnConfig {
		int[] prefWidths;
		boolean[] editable;
		PMITable table;

		public void setPrefWidths(int[] is) {
			this.prefWidths = is;
		}

		public void setTable(PMITable t) {
			this.table = t;
		}

		public void setEditable(boolean[] bs) {
			this.editable = bs;
		}
	}

	/**
	 * Fully transparent white. After a progress bar is drawn, the renderer switches to this
	 * background so the label's own background paint does not cover the bar.
	 */
	private static final Color TRANSPARENT = new Color(255, 255, 255, 0);

	/**
	 * Swing stamps cells with one shared renderer: getTableCellRendererComponent configures it and
	 * paint follows at once. So the per-cell fields below (progress bar settings, quality,
	 * formatters) describe only the cell being painted and are reset or rewritten for each cell.
	 */
	class HMITableCellRenderer extends DefaultTableCellRenderer implements QualityMonitor, LocaleListener {
		TableCellRenderer booleanRenderer;
		/**
		 * The number and date formatters are cached and rebuilt only when the column's pattern or
		 * locale no longer matches the cached one.
		 */
		DecimalFormat numberFormat;
		String lastNumberPattern;
		SimpleDateFormat dateFormat;
		String lastDatePattern;
		Locale locale = null;

		StringBuilder stringBuilder;

		/**
		 * null means the current cell has no bar; it is reset at the start of every render so a
		 * bar does not carry over to the next cell.
		 */
		Double progressBarValue = null;
		Dimension2D progressBarRange = null;
		Color progressBarForeground = null;
		Color progressBarBackground = null;
		boolean hideTextOverPBar = false;

		/**
		 * Quality of the most recently rendered cell, read through the QualityMonitor getters.
		 */
		QualityCode dataQuality = QualityCode.Good;

		Rectangle area = new Rectangle();

		public HMITableCellRenderer(TableCellRenderer rend) {
			this.booleanRenderer = rend;
			numberFormat = new DecimalFormat();
			dateFormat = new SimpleDateFormat();
			stringBuilder = new StringBuilder();
		}

		/**
		 * Works in this order: attributes by model column name, quality, formatted string, colors,
		 * then either the boolean path or the text path. The text path sets the font, border,
		 * prefix, translated text or icon, alignment, suffix and the extension function text.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			Object itemAtRowNumber;
			// row and col are view indexes. Lookups in other columns of the same row need the
			// dataset row, so both are converted here.
			int modelCol = table.getColumnModel().getColumn(col).getModelIndex();
			int rowIdx = sortModel.translateRowToIndex(row);
			String modelColName = getColumnId(modelCol);
			ColumnAttributes attr = getColumnAttributes(modelColName);

			String valueAsString;

			Color[] colors;

			Class valueClass;

			progressBarValue = null; // Assume no progress bar.

			// Read in model indexes; a cell with no stored quality counts as Uncertain.
			this.dataQuality = rootModel.getQualityAt(rowIdx, modelCol);

			// This formatted string is the key matched by the font, translate and image maps,
			// unless a map names another column to compare.
			valueAsString = valueToString(value, attr);

			// Colors are worked out before the branch so boolean cells get the same map, mode,
			// selection and extension colors.
			colors = getColors(row, col, rowIdx, modelCol, value, isSelected);
			valueClass = value == null ? String.class : value.getClass();

			// Cells treated as booleans skip the prefix, suffix, translate, image and font
			// handling. A null value shows as unchecked, and any other value is coerced to Boolean
			// first.
			if (attr.isTreatAsBoolean() || valueClass == Boolean.class || valueClass == boolean.class) {
				Boolean boolVal;
				if (value == null) {
					boolVal = Boolean.FALSE;
				} else {
					boolVal = (Boolean) TypeUtilities.coerce(value, Boolean.class);
				}

				Component comp = booleanRenderer.getTableCellRendererComponent(table, boolVal, isSelected, hasFocus, row, col);

				comp.setForeground(colors[0]);
				comp.setBackground(colors[1]);

				return comp;
			} else {
				setForeground(colors[0]);
				setBackground(colors[1]);

				// Determine font
				Font f = table.getFont();
				// The first entry whose key equals the compare string wins. When a font map column
				// is set, the compare string is that column's value formatted with that column's
				// attributes; if the lookup throws, the cell's own string is used.
				if (attr.getFontMap() != null) {
					String fontColumn = attr.getFontMapColumn();
					List<ColumnAttributes.StringPair> clrMap = attr.getFontMap();
					String compareValue;

					for (ColumnAttributes.StringPair sp : clrMap) {
						compareValue = valueAsString;

						if (StringUtils.isNotBlank(fontColumn)) {
							try {
								itemAtRowNumber = PMITable.this.getData().getValueAt(rowIdx, fontColumn);
								compareValue = valueToString(itemAtRowNumber, PMITable.this.getColumnAttributes(fontColumn));
							} catch (Exception ex) {
								// from for the blank case
								compareValue = valueAsString;
							}
						}

						// An empty value still ends the search, so later entries with the same key
						// are never reached.
						if (compareValue.equals(sp.getKey())) {
							// If key value is empty, then we should use the default font
							if (!"".equals(sp.getValue())) {
								// A value that can't be coerced to a Font leaves the table font in
								// place.
								try {
									f = (Font) TypeUtilities.coerce(sp.getValue(), Font.class);
								} catch (Exception e) {
									// Use current value if coerce fails
								}
							}

							break;
						}
					}
				}

				setFont(f);

				// A focused cell gets the focus border from the look and feel, preferring the
				// selected variant when it exists; other cells use DefaultTableCellRenderer's
				// no-focus border.
				if (hasFocus) {
					Border border = null;
					if (isSelected) {
						border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
					}
					if (border == null) {
						border = UIManager.getBorder("Table.focusCellHighlightBorder");
					}
					setBorder(border);
				} else {
					setBorder(noFocusBorder);
				}

				// remove last, set everything to default
				stringBuilder.setLength(0);
				// The component is reused for every cell, so the icon from the previous cell must
				// be cleared.
				setIcon(null);

				if (attr.getPrefix().length() > 0) {
					stringBuilder.append(attr.getPrefix());
				}

				// A match replaces the value with the mapped string and treats it as a String, so
				// it takes the default branch below. Keys must match the formatted string: with
				// pattern "#,##0.00", the value 1 matches the key "1.00", not "1".
				if (attr.getTranslateMap() != null) {
					String translateColumn = attr.getTranslateMapColumn();
					List<ColumnAttributes.StringPair> tMap = attr.getTranslateMap();
					for (ColumnAttributes.StringPair sp : tMap) {
						String compareValue = valueAsString;
						if (StringUtils.isNotBlank(translateColumn)) {
							try {
								itemAtRowNumber = PMITable.this.getData().getValueAt(rowIdx, translateColumn);
								compareValue = valueToString(itemAtRowNumber, PMITable.this.getColumnAttributes(translateColumn));
							} catch (Exception ex) {
								// from for the blank case
								compareValue = valueAsString;
							}
						}

						if (compareValue.equals(sp.getKey())) {
							value = sp.getValue();
							valueClass = String.class;
							break;
						}
					}
				}

				// A match replaces the value with a 22×22 icon. On mobile the image is loaded and
				// waited for before use; elsewhere a PathIcon is made with this renderer as its
				// component. The icon branch adds no text, so only the prefix and suffix remain.
				if (attr.getImageMap() != null) {
					String imageMapColumn = attr.getImageMapColumn();
					List<ColumnAttributes.StringPair> imgMap = attr.getImageMap();
					for (ColumnAttributes.StringPair sp : imgMap) {
						String compareValue = valueAsString;
						if (StringUtils.isNotBlank(imageMapColumn)) {
							try {
								itemAtRowNumber = PMITable.this.getData().getValueAt(rowIdx, imageMapColumn);
								compareValue = valueToString(itemAtRowNumber, PMITable.this.getColumnAttributes(imageMapColumn));
							} catch (Exception ex) {
								// from for the blank case
								compareValue = valueAsString;
							}
						}

						if (compareValue.equals(sp.getKey())) {
							valueClass = Icon.class;
							if (FPMISystem.isMobile()) {
								Image img = ImageLoader.getInstance().loadImage(sp.getValue(), new Dimension(22, 22));
								PathIcon.waitForImage(img);
								value = new ImageIcon(img);
							} else {
								value = new PathIcon(this, sp.getValue(), 22, 22);
							}
							break;
						}
					}
				}
				// The vertical alignment comes straight from the attributes, with no per-type
				// default.
				setVerticalAlignment(attr.getVerticalAlignment());

				int hAlign = attr.getHorizontalAlignment();

				// -9 means no alignment was chosen for the column
				if (valueClass == Icon.class) {
					// For icons, default to centered
					if (hAlign == -9) {
						// Icons default to centered.
						setHorizontalAlignment(CENTER);
					} else {
						setHorizontalAlignment(hAlign);
					}

					setIcon((Icon) value);
				} else if (TypeUtilities.isProperNumber(valueClass)) {
					// Numbers default to right-aligned. The text is the formatted original value;
					// a translated value would have been switched to String and never reaches this
					// branch.
					if (hAlign == -9) {
						setHorizontalAlignment(RIGHT);
					} else {
						setHorizontalAlignment(hAlign);
					}

					stringBuilder.append(valueAsString);

					// The bar range comes from the attributes as a Dimension2D, used by
					// paintComponent as width = low end and height = high end.
					if (value != null && attr.isTreatAsProgressBar()) {
						this.progressBarValue = ((Number) value).doubleValue();
						this.progressBarRange = attr.getProgressRange();
						this.progressBarBackground = attr.getProgressBackground();
						this.progressBarForeground = attr.getProgressForeground();
						this.hideTextOverPBar = attr.isHideTextOverProgressbar();
					}
				} else if (valueClass == Date.class) {
					// The class must be exactly Date; a subclass such as java.sql.Timestamp takes
					// the default branch below.
					if (hAlign == -9) {
						setHorizontalAlignment(LEFT);
					} else {
						setHorizontalAlignment(hAlign);
					}
					stringBuilder.append(valueAsString);
				} else {
					// Everything else defaults to left-aligned and shows TypeUtilities.toString of
					// the value, or nothing for null.
					if (hAlign == -9) {
						setHorizontalAlignment(LEFT);
					} else {
						setHorizontalAlignment(hAlign);
					}

					// Default case, works for Strings and other non-null
					// non-treated values
					stringBuilder.append(value == null ? "" : TypeUtilities.toString(value));
				}

				if (attr.getSuffix().length() > 0) {
					stringBuilder.append(attr.getSuffix());
				}

				String cellText;
				// A bar with the hide-text flag set draws no text. The empty string is still
				// passed to the extension function, which may supply its own text.
				if (this.progressBarValue != null && attr.isHideTextOverProgressbar()) {
					cellText = "";
				} else {
					cellText = stringBuilder.toString();
				}

				// The extension function gets the model row and column, the selection flag and the
				// value after translation or icon replacement; the current text is both the
				// default result and an argument.
				cellText = ExtensionFunction.invoke(PMITable.this, log, "getDisplayTextAt", String.class, cellText, rowIdx, modelCol,
						isSelected, value, cellText);

				setText(cellText);
				// Every cell shows the component's own tooltip.
				setToolTipText(PMITable.this.getToolTipText());

				return this;
			}
		}

		/**
		 * Builds the {foreground, background} pair. It takes the component colors, then the
		 * bgcolor and fgcolor maps, then the mode color when no background map entry matched, then
		 * the selection colors, and finally the extension functions. A foreground map match does
		 * not stop the background mode.
		 */
		Color[] getColors(int row, int col, int rowIdx, int modelCol, Object value, boolean selected) {
			Object itemAtRowNumber;
			String modelColName = getColumnId(modelCol);
			ColumnAttributes attr = getColumnAttributes(modelColName);

			String valueAsString = valueToString(value, attr);

			Color background = PMITable.this.getBackground();
			Color foreground = PMITable.this.getForeground();

			boolean alreadyFoundBMap = false;

			if (attr.getBgcolorMap() != null) {
				String bgColumn = attr.getBgcolorMapColumn();
				List<ColumnAttributes.StringColorPair> clrMap = attr.getBgcolorMap();
				String compareValue;

				for (ColumnAttributes.StringColorPair sp : clrMap) {
					compareValue = valueAsString;
					if (StringUtils.isNotBlank(bgColumn)) {
						try {
							itemAtRowNumber = PMITable.this.data.getValueAt(rowIdx, bgColumn);
							compareValue = valueToString(itemAtRowNumber, PMITable.this.getColumnAttributes(bgColumn));
						} catch (Exception ex) {
							// from for the blank case
							compareValue = valueAsString;
						}
					}
					// As with the other maps, the first entry whose key equals the formatted
					// compare string wins.
					if (compareValue.equals(sp.getKey())) {
						alreadyFoundBMap = true;
						background = sp.getValue();
						break;
					}
				}
			}

			if (attr.getFgcolorMap() != null) {
				String fgColumn = attr.getFgcolorMapColumn();
				List<ColumnAttributes.StringColorPair> clrMap = attr.getFgcolorMap();
				String compareValue;

				for (ColumnAttributes.StringColorPair sp : clrMap) {
					compareValue = valueAsString;
					if (StringUtils.isNotBlank(fgColumn)) {
						try {
							itemAtRowNumber = PMITable.this.data.getValueAt(rowIdx, fgColumn);
							compareValue = valueToString(itemAtRowNumber, PMITable.this.getColumnAttributes(fgColumn));
						} catch (Exception ex) {
							// from for the blank case
							compareValue = valueAsString;
						}
					}

					if (compareValue.equals(sp.getKey())) {
						foreground = sp.getValue();
						break;
					}
				}
			}

			if (!alreadyFoundBMap) {
				switch (backgroundColorMode) {
					case BG_ALTERNATING:
						// row is the view row, so stripes stay regular after sorting; view row 3
						// gets oddBackground and row 4 the table background.
						if (row % 2 == 0) {
							background = table.getBackground();
						} else {
							background = oddBackground;
						}
						break;

					case BG_MAPPED:
						// Fall back to the deprecated mapping column index
						if (mappingColumnId == null && mappingColumn < PMITable.this.table.getModel().getColumnCount()) {
							// The resolved name is stored in mappingColumnId, so this conversion
							// runs only once.
							mappingColumnId = PMITable.this.table.getModel().getColumnName(mappingColumn);
						}

						// The mapping column is looked up by name in the dataset, giving a model
						// index. The value is then read through the sort model with the view row,
						// so it comes from the same row that is drawn.
						int colNum = PMITable.this.data.getColumnNames().indexOf(mappingColumnId);
						Object o = null;
						if (colNum > -1) {
							o = PMITable.this.table.getModel().getValueAt(row, colNum);
						}

						// Numbers choose a color state from the mapping table. A missing column, a
						// null or a non-numeric value gets the fallback state's main color.
						if (o instanceof Number) {
							background = mappingTable.getColorStateForNumber((Number) o).getMainColor();
						} else {
							background = mappingTable.getFallback().getMainColor();
						}

						break;
				}
			}

			if (selected) {
				Color selectedBackground = PMITable.this.table.getSelectionBackground();

				// An opaque selection color replaces the cell color. A translucent one is blended
				// over it with PaintingUtils.blendColors, so map colors still show through the
				// selection.
				if (selectedBackground.getAlpha() < 255) {
					background = PaintingUtils.blendColors(background, selectedBackground);
				} else {
					background = selectedBackground;
				}

				Color selectedForeground = PMITable.this.table.getSelectionForeground();

				if (selectedForeground.getAlpha() < 255) {
					foreground = PaintingUtils.blendColors(foreground, selectedForeground);
				} else {
					foreground = selectedForeground;
				}
			}
			// Foreground is passed to its extension function before background; each gets the
			// color worked out so far as its default.
			foreground = ExtensionFunction.invoke(PMITable.this, log, "getForegroundAt", Color.class, foreground, rowIdx, modelCol, selected,
					value, foreground);

			background = ExtensionFunction.invoke(PMITable.this, log, "getBackgroundAt", Color.class, background, rowIdx, modelCol, selected,
					value, background);

			return new Color[] { foreground, background };
		}

		/**
		 * Gives the string that map keys are compared with: "" for null, "1" or "0" for booleans,
		 * the column's number or date pattern for numbers and dates, and TypeUtilities.toString
		 * for everything else.
		 */
		private String valueToString(Object value, ColumnAttributes attr) {
			String valueAsString = "";

			if (value != null) {
				if (TypeUtilities.isBoolean(value.getClass())) {
					valueAsString = ((Boolean) value).booleanValue() ? "1" : "0";
				} else if (TypeUtilities.isProperNumber(value.getClass())) {

					initNumberFormat(attr);

					valueAsString = numberFormat.format(value);
				} else if (Date.class.isAssignableFrom(value.getClass())) {

					initDateFormat(attr);

					valueAsString = dateFormat.format(value);
				} else {
					// Default case, works for Strings and other non-null
					// non-treated values
					valueAsString = TypeUtilities.toString(value);
				}
			}
			return valueAsString;
		}

		private void initDateFormat(ColumnAttributes attr) {
			if (ObjectUtils.notEqual(locale, attr.getLocale())
					|| !attr.getNumberFormat().equals(this.lastDatePattern)) {
				// If applyPattern rejects the pattern, the new SimpleDateFormat keeps its default
				// pattern. lastDatePattern is not updated, so the rebuild is tried again for the
				// next cell.
				try {
					this.dateFormat = new SimpleDateFormat();
					this.dateFormat.applyPattern(attr.getDateFormat());
					this.lastDatePattern = attr.getDateFormat();
					attr.setLocale(this.locale);
				} catch (IllegalArgumentException e) {
					// Any date formatting errors are ignored
				}
			}
		}

		private void initNumberFormat(ColumnAttributes attr) {
			if (ObjectUtils.notEqual(locale, attr.getLocale())
					|| !attr.getNumberFormat().equals(this.lastNumberPattern)) {
				try {
					this.numberFormat = new DecimalFormat();
					this.numberFormat.applyPattern(attr.getNumberFormat());
					this.lastNumberPattern = attr.getNumberFormat();
					attr.setLocale(this.locale);
				} catch (IllegalArgumentException e) {
					// Any number formatting errors are ignored
				}
			}
		}

		protected void setValue(Object value) {
			// The text is set in getTableCellRendererComponent
		}

		/**
		 * Paints component. Numbers treated as progress bars are painted as a
		 * bar before the text.
		 * 
		 * @param g
		 *            Graphics: Graphics object to paint with.
		 */
		public void paintComponent(Graphics g) {
			// With a bar, the cell background is filled first, then the whole cell in the bar's
			// background, then the filled fraction in the bar's foreground. The text is painted
			// over it by super.paintComponent.
			if (this.progressBarValue != null) {
				area = SwingUtilities.calculateInnerArea(this, area);
				g.setColor(getBackground());
				g.fillRect(area.x, area.y, area.width, area.height);

				g.setColor(progressBarBackground);
				g.fillRect(area.x, area.y, area.width, area.height);

				// Fraction of the range, clamped to 0..1 below. With a range width of 20 and height
				// of 25, a value of 21 fills a fifth of the cell and 30 fills all of it.
				double pct = (this.progressBarValue - this.progressBarRange.getWidth()) / (this.progressBarRange.getHeight() - this.progressBarRange.getWidth());

				if (pct < 0.0) {
					pct = 0.0;
				}

				if (pct > 1.0) {
					pct = 1.0;
				}

				g.setColor(progressBarForeground);
				// The filled width is the clamped fraction of the inner area, rounded; a fraction
				// of 0.2 in a 100-pixel-wide cell fills 20 pixels.
				g.fillRect(area.x, area.y, (int) Math.round(pct * area.width), area.height);

				// Keeps the label's background paint from covering the bar. The next
				// getTableCellRendererComponent call sets the real background again.
				setBackground(TRANSPARENT);
			}

			super.paintComponent(g);
		}

		@Override
		protected void paintChildren(Graphics g) {
			super.paintChildren(g);
			// Overlays are drawn after the children so they sit on top of the cell contents;
			// setOverlaysEnabled turns them off.
			if (overlaysEnabled) {
				OverlayUtility.paintOverlay(this, g);
			}
		}

		/**
		 * Renders a cell as HTML
		 * 
		 * @param value
		 *            Object: value of the cell
		 * @param row
		 *            int: Row number
		 * @param col
		 *            int: Column number (NOT MODEL COLUMN)
		 * @param td
		 *            Writer to write to
		 * @param text
		 *            buffer for the cell text
		 */
		void renderAsHTML(JTable table, Object value, int row, int col, Writer td, StringBuilder text) throws IOException {
			// Writes one td element with inline alignment and colors. Only the prefix, suffix,
			// translate map and type-based alignment apply here; the font map, image map and
			// progress bar are not used.
			String vAlign = "middle";
			String hAlign = "left";

			int modelColumnIndex = table.getColumnModel().getColumn(col).getModelIndex();
			Object modelColumnId = getColumnId(modelColumnIndex);
			ColumnAttributes attr = getColumnAttributes(modelColumnId);

			String valueAsString = valueToString(value, attr);

			// selected is false so selection colors never reach the export. The view row is
			// converted so that map columns are read from the matching dataset row.
			Color[] colors = renderer.getColors(row, col, sortModel.translateRowToIndex(row), modelColumnIndex, value, false);
			Class valueClass = value == null ? String.class : value.getClass();

			if (!attr.isTreatAsBoolean() && valueClass != Boolean.class) {
				if (attr.getPrefix().length() > 0) {
					text.append(attr.getPrefix());
				}
				if (attr.getTranslateMap() != null) {
					List<ColumnAttributes.StringPair> tMap = attr.getTranslateMap();
					for (ColumnAttributes.StringPair sp : tMap) {
						// Here the cell's own formatted value is compared with the key, and the
						// translate map column is not consulted.
						if (valueAsString.equals(sp.getKey())) {
							value = sp.getValue();
							valueClass = String.class;
							break;
						}
					}
				}

				// Vertical alignment is TOP, BOTTOM or, for any other value, middle.
				int vAlignInt = attr.getVerticalAlignment();

				// Any other value stays middle.
				switch (vAlignInt) {
					case SwingConstants.TOP:
						vAlign = "top";
						break;
					case SwingConstants.BOTTOM:
						vAlign = "bottom";
						break;
				}

				int hAlignInt = attr.getHorizontalAlignment();

				// Other values leave the left default, and -9 is handled per type below.
				switch (hAlignInt) {
					case SwingConstants.CENTER:
						hAlign = "center";
						break;
					case SwingConstants.LEFT:
						hAlign = "left";
						break;
					case SwingConstants.RIGHT:
						hAlign = "right";
						break;
				}

				// -9 means no alignment was chosen for the column
				if (TypeUtilities.isProperNumber(valueClass)) {
					// With no alignment chosen, numbers are right-aligned as on screen, and dates
					// and other values stay left-aligned.
					if (hAlignInt == -9) {
						hAlign = "right";
					}

					text.append(valueAsString);
				} else if (valueClass == Date.class) {
					if (hAlignInt == -9) {
						hAlign = "left";
					}

					text.append(valueAsString);
				} else {
					if (hAlignInt == -9) {
						hAlign = "left";
					}

					// Default case, works for Strings and other non-null
					// non-treated values
					text.append(value == null ? "" : TypeUtilities.toString(value));
				}

				if (attr.getSuffix().length() > 0) {
					text.append(attr.getSuffix());
				}
			} else {
				Boolean boolVal;
				if (value == null) {
					boolVal = Boolean.FALSE;
				} else {
					boolVal = (Boolean) TypeUtilities.coerce(value, Boolean.class);
				}

				// Booleans export as the words "true" and "false", while clipboard copy gives "1"
				// and "0" for the same values.
				text.append(boolVal.booleanValue() ? "true" : "false");
			}

			// Write TD
			td.write("<td style='");
			td.write("vertical-align: " + vAlign + ";");
			td.write("text-align: " + hAlign + ";");
			// Colors are written as hex through TypeUtilities.colorToHex, foreground first, then
			// background.
			td.write("color: #" + TypeUtilities.colorToHex(colors[0]) + ";");
			td.write("background-color: #" + TypeUtilities.colorToHex(colors[1]) + ";");
			String textStr = text.toString();

			// The same leading "<html>" stripping as for header labels lets Swing HTML cell text
			// be placed inside the td element.
			if (textStr.toLowerCase().startsWith("<html>")) {
				textStr = textStr.substring("<html>".length(), textStr.length());
			}

			td.write("'>");
			td.write(textStr);
			td.write("</td>");
		}

		public QualityCode getQuality() {
			return dataQuality;
		}

		/**
		 * Converts the current QualityCode into the integer value of its DataQuality;
		 * setDataQuality ignores its argument.
		 */
		public int getDataQuality() {
			return DataQuality.getQualityFor(getQuality()).getIntValue();
		}

		public void setDataQuality(int value) {
		}

		public void setQuality(QualityCode value) {
			dataQuality = value;
		}

		public void updateQuality(String propName, QualityCode quality) {
			// not implemented
		}

		public void localeChanged(Locale newLocale) {
			locale = newLocale;
		}
	}

	/**
	 * A pass-through view of PMITable.data with no cached state, so it always shows the field's
	 * current value; update() must follow every replacement of the dataset.
	 */
	class DataSetTableModel extends AbstractTableModel {

		public void update() {
			fireTableStructureChanged();
		}

		public int getColumnCount() {
			return PMITable.this.data.getColumnCount();
		}

		public int getRowCount() {
			return PMITable.this.data.getRowCount();
		}

		public Object getValueAt(int row, int col) {
			return PMITable.this.data.getValueAt(row, col);
		}

		public QualityCode getQualityAt(int row, int col) {
			QualityCode quality = PMITable.this.data.getQualityAt(row, col);
			// A null quality is reported as Uncertain and never as Good.
			return quality == null ? QualityCode.Uncertain : quality;
		}

		public Class<?> getColumnClass(int col) {
			return (Class) PMITable.this.data.getColumnTypes().get(col);
		}

		public String getColumnName(int column) {
			return (String) PMITable.this.data.getColumnNames().get(column);
		}

		/**
		 * The first NAME row matching the column decides through its EDITABLE value. For example,
		 * rows (Speed, true) and (Speed, false) make Speed editable; a column with no row, or no
		 * attributes dataset at all, is read-only.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			String columnName = getColumnName(columnIndex);

			if (PMITable.this.columnAttributesData == null) {
				// No attributes set.. can't be editable
				return false;
			} else {
				for (int row = 0; row < PMITable.this.columnAttributesData.getRowCount(); row++) {
					String name = (String) PMITable.this.columnAttributesData.getValueAt(row, "NAME");
					if (name.equals(columnName)) {
						boolean editable = ((Boolean) PMITable.this.columnAttributesData.getValueAt(row,
								"EDITABLE")).booleanValue();
						return editable;
					}
				}
			}

			return false;
		}

		/**
		 * An equal value, compared with TypeUtilities.equals, changes nothing and notifies no one.
		 * Otherwise a new dataset with the one value changed goes through setData, which restores
		 * the selection, and only then are CellListeners told, with model indexes.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			Object oldValue = PMITable.this.data.getValueAt(rowIndex, columnIndex);
			if (!TypeUtilities.equals(oldValue, value)) {
				Dataset newData = DatasetUtilities.setValue(PMITable.this.data, rowIndex, columnIndex, value);
				PMITable.this.setData(newData);
				fireCellEditedEvent(oldValue, value, rowIndex, columnIndex);
			}
		}
	}

	/**
	 * Walks the listener array from the end in pairs, as EventListenerList stores class and
	 * listener side by side, so the listener added last is called first. One event object is
	 * created on the first match and shared.
	 */
	public void fireCellEditedEvent(Object oldValue, Object newValue, int row, int column) {
		Object[] listeners = listenerList.getListenerList();
		CellEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CellListener.class) {
				if (event == null) {
					event = new CellEvent(PMITable.this, oldValue, newValue, row, column);
				}
				((CellListener) listeners[i + 1]).cellEdited(event);
			}
		}
	}

	@ScriptFunction
	public void addRow(@ScriptArg("newRow") PySequence row) {
		// Each row operation builds a new dataset and installs it through setData, which reloads
		// the whole structure and restores the selection where the indexes still fit.
		setData(DatasetUtilities.addRow(getData(), row));
	}

	public void insertRow(@ScriptArg("newRow") PySequence row) {
		addRow(row);
	}

	@ScriptFunction
	public void deleteRow(@ScriptArg("rowIndex") int row) {
		// row is a dataset row index, not a view row, because the change is applied to the dataset
		// directly.
		setData(DatasetUtilities.deleteRow(getData(), row));
	}

	public void removeRow(int row) {
		deleteRow(row);
	}

	@ScriptFunction
	public void updateRow(@ScriptArg("rowIndex") int row, @ScriptArg("changes") PyDictionary changes) {
		setData(DatasetUtilities.updateRow(getData(), row, changes));
	}

	@ScriptFunction
	public void setValue(@ScriptArg("row") int row, @ScriptArg("column") int col, @ScriptArg("value") PyObject value) {
		// Goes through the model's setValueAt so script writes get the same equality check and
		// CellListener notification as edits made in the table.
		rootModel.setValueAt(value, row, col);
	}

	public void setValue(int row, String col, PyObject value) {
		// The column name is looked up in the dataset, so the index passed on is a model column.
		int colIdx = data.getColumnIndex(col);
		setValue(row, colIdx, value);
	}

	public boolean isOverlaysEnabled() {
		return overlaysEnabled;
	}

	public void setOverlaysEnabled(boolean overlaysEnabled) {
		this.overlaysEnabled = overlaysEnabled;
		repaint();
	}

	@ScriptFunction
	public String exportCSV(@ScriptArg("filename") String filename, @ScriptArg("showHeaders") final boolean showHeaders) {

		final String[] columnNames;
		final Class[] columnTypes;
		final Object newData[][];

		// Exports the columns in the column model, in view order and with their dataset names and
		// types. Rows are read through the sort model, so a view showing B then A from a dataset
		// A, B, C writes B then A in the sorted order.
		int numColumns = table.getColumnModel().getColumnCount();
		int numRows = data.getRowCount();

		columnNames = new String[numColumns];
		columnTypes = new Class[numColumns];
		// Filled by column, newData[column][row], which is the layout BasicDataset takes; the
		// values are raw, not formatted by the column attributes.
		newData = new Object[numColumns][numRows];

		for (int c = 0; c < numColumns; c++) {
			int realColNum = table.getColumnModel().getColumn(c).getModelIndex();
			columnNames[c] = data.getColumnName(realColNum);
			columnTypes[c] = data.getColumnType(realColNum);
		}

		for (int r = 0; r < data.getRowCount(); r++) {
			for (int c = 0; c < numColumns; c++) {
				int realColNum = table.getColumnModel().getColumn(c).getModelIndex();
				newData[c][r] = table.getModel().getValueAt(r, realColNum);
			}
		}

		final BasicDataset newDS = new BasicDataset(columnNames, (Class[]) columnTypes, newData);

		// The CSV text is produced inside the writing task from the dataset built above, so later
		// changes to the table don't affect the file.
		return FPMIFileUtilities.saveToFile(this, filename, "csv", "CSV Files", new ClientFileUtilities.CharFileWritingTask() {
			public void writeToFile(Writer fw) throws IOException {
				fw.write(DatasetUtilities.toCSVJava(newDS, showHeaders, false, false));
			}
		});
	}

	public JTable getTable() {
		return table;
	}

	/**
	 * Returns the header even while it is hidden, through the stored reference.
	 */
	public JTableHeader getTableHeader() {
		return findHeader();
	}

	public int getTouchscreenMode() {
		return touchscreenMode;
	}

	public void setTouchscreenMode(int touchscreenMode) {
		this.touchscreenMode = touchscreenMode;
		if (context != null) {
			addTableEditors();
		}
	}
}

/*
 * Shows a Dataset in a sortable, filterable Swing table inside a scroll pane, and lets script
 * extension functions customize cells, editors, header styles and events. Data set through setData
 * goes into the inner Model, whose TableSignature drops hidden columns and maps each model column
 * to its dataset column. That Model is wrapped by a FilterableTableModel, then a
 * SortableTableModel, and the SortableTable views the outermost layer, so view indices must be
 * unwound through both layers and the signature. Selection, column-model and table-model events
 * feed the selectedRows/selectedCols arrays, the per-column editors and the viewDataset snapshot.
 * Most of that work is queued on the event thread through shared Runnable fields. The Renderer
 * formats every cell from its column attributes and then lets the configureCell extension adjust
 * or replace the component.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.binding.LoadingMonitor;
import com.garvozo.factorypmi.application.components.table.AdvancedTableColumnAttributes;
import com.garvozo.factorypmi.application.components.table.ColumnAttributesDataSet;
import com.garvozo.factorypmi.application.components.table.ColumnAttributesMap;
import com.garvozo.factorypmi.application.components.table.CustomizableTable;
import com.garvozo.factorypmi.application.components.table.FormattedCellEditor;
import com.garvozo.factorypmi.application.components.table.SelectedRows;
import com.garvozo.factorypmi.application.components.table.TextCellEditor;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.BeanHelper;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.jidesoft.grid.AbstractSpanTableModel;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DateCellEditor;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.FloatCellEditor;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.IntegerCellEditor;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.MultilineTableCellRenderer;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.plaf.synthetica.SyntheticaAutoFilterTableHeaderUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

/**
 * The antialias property is declared removed; instead the table's paintComponent override turns
 * antialiasing on for every paint.
 */
@com.garvozo.vision.api.client.components.model.PropertyAmendments(
        removals = {@com.garvozo.vision.api.client.components.model.PropRemoved("antialias")},
        renames = {}
)
public class VisionAdvancedTable extends AbstractVisionScrollPane implements
        CustomizableTable<AdvancedTableColumnAttributes>, ExtensibleComponent, EnabledEx, LoadingMonitor {
    // These five strings are compared with the component names of the header popup menu items, so
    // that each matching item's text can be replaced with a translated string when the menu is
    // customized.
    public static final String AUTO_COL_RESIZE_TERM =
            "TableColumnChooser.autoResize";
    public static final String AUTO_RESIZE_ALL_TERM =
            "TableColumnChooser.autoResizeAll";
    public static final String HIDE_COLUMN_TERM =
            "TableColumnChooser.hide";
    public static final String RESET_TO_DEFAULT_TERM =
            "TableColumnChooser.resetColumns";
    public static final String MORE_TERM =
            "TableColumnChooser.more";
    // Returned as the header's preferred size while headerVisible is false, which collapses the
    // header row to nothing without removing the header.
    private static final Dimension ZERO = new Dimension(0, 0);
    // Separates rows in the text placed on the clipboard by the copy action, and falls back to
    // "\n" when the system property is absent.
    private static final String NL = System.getProperty("line.separator", "\n");
    // Models
    private Model model;
    // The table views sortableModel, which wraps filterableModel, which wraps model. View row
    // numbers therefore differ from Model rows whenever sorting or filtering is active, and
    // rowIndexToModelIndex unwinds both layers.
    private SortableTableModel sortableModel;
    private FilterableTableModel filterableModel;

    private SortableTable table;
    private TableHeaderPopupMenuInstaller popupMenuInstaller = null;
    // It is paused around setData so that the clearSelection and reselection steps there do not
    // each fire selection property changes.
    private TableSelectionListener selectionListener = new TableSelectionListener();
    // selectedRows holds Model row indices, which equal dataset rows, and selectedCols holds
    // dataset column indices. Neither holds view indices, so both survive sorting and column
    // moves. Both start empty.
    private int[] selectedRows = new int[0];
    private int[] selectedCols = new int[0];
    private final transient LoggerEx log = VisionModule.getLogger("Components.AdvancedTable");
    // This stays null until setExtensionFunctions is called. importData checks it for null before
    // looking up the row-drop handler.
    private Map<String, ExtensionFunction> extensionFunctions = null;
    // Keyed by dataset column name. TableSignature looks each column up by name and uses shared
    // default attributes for names that are not present.
    private Map<String, AdvancedTableColumnAttributes> columnAttributes = new HashMap<String, AdvancedTableColumnAttributes>();
    // A table preference string applied with TableUtils.setTablePreferenceByName. When it is
    // blank, onStartup applies nothing and the reset-columns menu item does nothing.
    private String defaultColumnView = "";
    private boolean headerResizeMenus = true;
    private boolean headerColumnChooserMenus = true;
    private boolean columnReorderingAllowed = true;
    private boolean columnResizingAllowed = true;
    private boolean headerVisible = true;
    // A snapshot of what is displayed, in view column order and view row order. It stays null
    // until the updateViewDataset Runnable first runs.
    private Dataset viewDataset = null;

    // The background is set before initTable, so at that moment the overridden setBackground sees
    // a null table and colours only the pane; initTable later copies the colour onto the table.
    // model must exist before initTable because the filter and sort subclasses and the Renderer
    // read it.
    public VisionAdvancedTable() {
        setBackground(Color.WHITE);
        model = new Model();
        initTable();
        // Both setColumnAttributes and setColumnAttributesData fire columnAttributesData, so
        // either one rebuilds the signature and the editors through this listener.
        addPropertyChangeListener("columnAttributesData", evt ->
                updateColumnAttributes()
        );
    }

    // Builds the model chain, the table and its header, the editors, the listeners, the mouse
    // hooks and the escape and copy key actions. The order matters, because the Renderer reads the
    // table's Boolean renderer and must be created after the table.
    private void initTable() {
        // The column index passed here is a Model column, the same index space as signature, so
        // the column's attributes decide whether it gets an auto-filter. sortableModel below uses
        // the same lookup to decide sortability.
        filterableModel = new FilterableTableModel(model) {
            public boolean isColumnAutoFilterable(int col) {
                return model.getColumnAttributes(col).isFilterable();
            }

        };
        sortableModel = new SortableTableModel(filterableModel) {
            public boolean isColumnSortable(int col) {
                return model.getColumnAttributes(col).isSortable();
            }
        };

        table = new SortableTable(sortableModel) {
            // Override to allow disabling the header
            // Also using a custom UI for space
            @Override
            protected JTableHeader createDefaultTableHeader() {
                // Each header the table creates has auto-filtering and the native header renderer
                // turned on in its instance initializer.
                return new AutoFilterTableHeader(this) {
                    { //Instance initializer
                        setAutoFilterEnabled(true);
                        setUseNativeHeaderRenderer(true);
                    }

                    @Override
                    public void updateUI() {
                        // updateUI always installs the Synthetica auto-filter header UI, so a
                        // look-and-feel refresh keeps the filter UI on the header.
                        setUI(new SyntheticaAutoFilterTableHeaderUI());
                    }

                    @Override
                    public Dimension getPreferredSize() {
                        // The header is hidden by reporting a zero size. setHeaderVisible resets
                        // the viewport view so that the pane lays out again and picks up the new
                        // size.
                        if (!headerVisible) {
                            return ZERO;
                        }
                        return super.getPreferredSize();
                    }
                };
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = ((Graphics2D) g);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                super.paintComponent(g2);
            }
        };
        // Row auto-resizing starts on, and while it is on setRowHeight ignores its argument.
        table.setRowAutoResizes(true);
        table.setAutoResort(true);

        // INSERT_ROWS makes the drop location fall between rows. The same handler type is
        // installed on the table and on the scroll pane, so a drop on the empty area below the
        // rows is accepted too and is handled as appending at the end.
        table.setDropMode(DropMode.INSERT_ROWS);
        table.setTransferHandler(new TableRowTransferHandler());
        this.setTransferHandler(new TableRowTransferHandler());

        // A replacement header would not carry the reordering setting, so the flag is applied
        // again to each new header.
        table.addPropertyChangeListener("tableHeader", evt ->
                table.getTableHeader().setReorderingAllowed(columnReorderingAllowed));

        table.setFont(getFont());
        table.setForeground(getForeground());
        // The constructor's earlier setBackground ran while table was still null, so the pane's
        // font and colours are copied onto the table here.
        table.setBackground(getBackground());
        table.setCellEditorManagerEnabled(false);
        // One Renderer instance draws every column. The copy action casts the default renderer
        // back to Renderer, so it relies on this assignment.
        table.setDefaultCellRenderer(new Renderer());
        // Need to set editors for all the types we want to be editable
        BooleanCheckBoxCellEditor booleanCheckBoxCellEditor = new BooleanCheckBoxCellEditor();
        // These editors are defaults by class. For columns marked editable, the updateColumns
        // Runnable later sets a per-column editor that takes precedence over them.
        table.setDefaultEditor(Boolean.class, booleanCheckBoxCellEditor);
        table.setDefaultEditor(boolean.class, booleanCheckBoxCellEditor);
        DateCellEditor dateEditor = new DateCellEditor(true);
        dateEditor.setTimeDisplayed(true);
        table.setDefaultEditor(Date.class, dateEditor);
        table.setDefaultEditor(int.class, new IntegerCellEditor());
        table.setDefaultEditor(Integer.class, new IntegerCellEditor());
        table.setDefaultEditor(float.class, new FloatCellEditor());
        table.setDefaultEditor(Float.class, new FloatCellEditor());
        setViewportView(table);
        // One listener receives both row and column selection events; valueChanged tells the two
        // apart by comparing the event source with the row selection model.
        table.getSelectionModel().addListSelectionListener(selectionListener);
        table.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
        initHeaderPopupMenus();

        // When columns are added or removed, the editors are rebuilt, because the new TableColumn
        // objects carry no per-column editor. Moves and width changes only refresh the view
        // dataset and, in preview mode, the captured default view.
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                update(true);
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                update(false);
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                update(false);
            }

            @Override
            public void columnAdded(TableColumnModelEvent e) {
                update(true);
            }

            private void update(boolean recreateColumns) {
                // In preview mode, every column layout change records the current table preference
                // as defaultColumnView. update is false, so the captured view is not applied back
                // onto the table.
                if (FPMISystem.getMode() == FPMISystem.Mode.PREVIEW) {
                    // The same Runnable instance is passed each time. That is why
                    // updateDefaultView, updateColumns and updateViewDataset are stored in fields
                    // rather than created per event.
                    EDTUtil.coalescingInvokeLater(updateDefaultView);
                }

                if (recreateColumns) {
                    EDTUtil.coalescingInvokeLater(updateColumns);
                }

                updateViewDataset();
            }

            private final Runnable updateDefaultView = new Runnable() {
                @Override
                public void run() {
                    setDefaultColumnView(TableUtils.getTablePreferenceByName(table), false);
                }
            };
        });

        // handlers for double click, mouse press and popup trigger
        table.addMouseListener(new CommonMouseAdapter() {

            // Only double clicks are handled. The hit point is turned into a view row and column,
            // then into a Model row and a dataset column, and onDoubleClick receives these
            // together with the column name, the raw dataset value (read without type coercion)
            // and the event. For example, when sorting is descending, view row 0 may be Model row
            // 41.
            protected void onClick(MouseEvent event, Point p, int modifiers) {
                if (event.getClickCount() == 2) {
                    int hitColumnIndex = table.columnAtPoint(p);
                    int hitRowIndex = table.rowAtPoint(p);

                    if (hitColumnIndex >= 0 && hitRowIndex >= 0) {
                        // Model rows correspond one to one with dataset rows, because Model hides
                        // only columns, so this index can be used directly on model.data.
                        int row = rowIndexToModelIndex(hitRowIndex);
                        int col = columnIndexToDatasetIndex(hitColumnIndex);
                        String colName = model.getData().getColumnName(col);
                        Object value = model.data.getValueAt(row, col);
                        ExtensionFunction.invoke(VisionAdvancedTable.this, log, "onDoubleClick",
                                Void.class, null, row, col, colName, value, event);
                    }
                }
            }

            // Runs for every press, not only for double clicks, and passes the same arguments as
            // the double-click hook to onMousePress.
            protected void onPress(MouseEvent event, Point p, int modifiers) {
                int hitColumnIndex = table.columnAtPoint(p);
                int hitRowIndex = table.rowAtPoint(p);

                if (hitColumnIndex >= 0 && hitRowIndex >= 0) {
                    int row = rowIndexToModelIndex(hitRowIndex);
                    int col = columnIndexToDatasetIndex(hitColumnIndex);
                    String colName = model.getData().getColumnName(col);
                    Object value = model.data.getValueAt(row, col);
                    ExtensionFunction.invoke(VisionAdvancedTable.this, log, "onMousePress",
                            Void.class, null, row, col, colName, value, event);
                }
            }

            protected void onPopupTrigger(MouseEvent event, Point p, int modifiers) {
                int hitColumnIndex = table.columnAtPoint(p);
                int hitRowIndex = table.rowAtPoint(p);

                // The popup hook also requires the hit row to be below the table's row count
                // before it maps the indices and calls onPopupTrigger.
                if (hitColumnIndex >= 0 && hitRowIndex >= 0 && hitRowIndex < table.getRowCount()) {
                    int row = rowIndexToModelIndex(hitRowIndex);
                    int col = columnIndexToDatasetIndex(hitColumnIndex);
                    String colName = model.getData().getColumnName(col);
                    Object value = model.data.getValueAt(row, col);
                    ExtensionFunction.invoke(VisionAdvancedTable.this, log, "onPopupTrigger",
                            Void.class, null, row, col, colName, value, event);
                }
            }
        });

        // Sorting, filtering and data changes all reach the outermost model, so each of them
        // queues a rebuild of viewDataset.
        table.getModel().addTableModelListener(e -> updateViewDataset());

        // map escape to clear selection
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
        // Escape clears both the row and the column selection; the selection listener then reports
        // the empty arrays.
        table.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.clearSelection();
            }
        });

        // Replaces the table's copy action. The C key with modifier mask 128 copies the selected
        // cells as the text the Renderer would display, with a tab between columns and NL between
        // rows.
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, 128), "copy");
        table.getActionMap().put("copy", new AbstractAction("copy") {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The default renderer is the Renderer set in initTable, so the cast holds unless
                // that assignment changes.
                Renderer renderer = (Renderer) table.getDefaultCellRenderer();
                StringBuilder sbf = new StringBuilder();

                int[] rowsselected = table.getSelectedRows();
                int[] colsselected = table.getSelectedColumns();

                // In row-only selection mode, every view column is copied for each selected row;
                // in column-only mode, every view row is copied for each selected column. For
                // example, with rows 2 and 5 selected in row mode and three visible columns, the
                // result is two lines of three tab-separated values.
                if(getRowSelectionAllowed() && !getColumnSelectionAllowed()) {
                    colsselected = new int[table.getColumnCount()];
                    for(int i=0; i<table.getColumnCount(); i++) {
                        colsselected[i] = i;
                    }
                }

                if (!getRowSelectionAllowed() && getColumnSelectionAllowed()) {
                    rowsselected = new int[table.getRowCount()];
                    for(int i=0; i<table.getRowCount(); i++) {
                        rowsselected[i] = i;
                    }
                }


                try {
                    if (rowsselected.length > 0 && colsselected.length > 0) {
                        for (int i = 0; i < rowsselected.length; i++) {


                            for (int j = 0; j < colsselected.length; j++) {
                                int row = rowsselected[i];
                                int viewCol = colsselected[j];
                                // row and viewCol are view indices. table.getModel() is the sorted
                                // model, whose rows are already in view order and whose columns
                                // share Model column indices, so getModelIndex gives the matching
                                // column.
                                int modelCol = table.getColumnModel().getColumn(viewCol).getModelIndex();

                                Object rawValue = table.getModel().getValueAt(row, modelCol);
                                // Each cell is run through the Renderer so that date, number,
                                // prefix and suffix formatting apply, and configureCell is invoked
                                // for each copied cell as well. A checkbox result is copied as
                                // "true" or "false"; otherwise the label text that Renderer set is
                                // read back.
                                Component r = renderer.getTableCellRendererComponent(table, rawValue, false, false, row, viewCol);
                                String formattedValue;
                                if(r instanceof JCheckBox) {
                                    formattedValue = Boolean.toString(((JCheckBox)r).isSelected());
                                } else {
                                    formattedValue = renderer.getText();
                                }
                                sbf.append(formattedValue);

                                // A tab goes between columns but not after the last one; likewise
                                // NL goes between rows but not after the last one.
                                if(j<colsselected.length-1)
                                    sbf.append("\t");
                            }

                            if (i < rowsselected.length - 1) {
                                sbf.append(NL);
                            }

                        }
                        // The clipboard is written only after the whole loop has finished, so an
                        // exception partway through leaves the clipboard untouched.
                        StringSelection stsel = new StringSelection(sbf.toString());
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);

                    }

                } catch (Exception ex) {
                    log.warn("Error copying", ex);
                }
            }

        });
    }

    private void initHeaderPopupMenus() {

        // The previous installer is uninstalled first. Without that, its listeners would stay on
        // the header alongside the new one.
        if (popupMenuInstaller != null) {

            popupMenuInstaller.uninstallListeners();
            popupMenuInstaller = null;
        }

        // When both flags are false no installer is created, so right-clicking the header shows no
        // menu.
        if (headerResizeMenus || headerColumnChooserMenus) {
            popupMenuInstaller = new TableHeaderPopupMenuInstaller(table);

            if (headerResizeMenus) {
                popupMenuInstaller.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
            }
            if (headerColumnChooserMenus) {
                popupMenuInstaller.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer() {
                    @Override
                    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
                        super.customizePopupMenu(header, popup, clickingColumn);
                        for (Component comp : popup.getComponents()) {
                            // The library's reset-columns action is replaced with one that applies
                            // defaultColumnView, so "reset" restores the designer's saved view.
                            // When that view is blank, the item does nothing beyond logging the
                            // current preference at debug level.
                            if (comp instanceof JMenuItem && "TableColumnChooser.resetColumns".equals(comp.getName())) {
                                Object actionName = ((JMenuItem) comp).getAction().getValue(Action.NAME);
                                ((JMenuItem) comp).setAction(new AbstractAction(actionName + "") {

                                    private static final long serialVersionUID = -5281242831413083180L;

                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        log.debug(TableUtils.getTablePreferenceByName(table));
                                        if (StringUtils.isNotBlank(defaultColumnView)) {
                                            TableUtils.setTablePreferenceByName(table, defaultColumnView);
                                        }
                                    }
                                });
                            }

                            // lookup and localize menu options in header context menu
                            if (comp instanceof JMenuItem && comp.getName() != null) {

                                // Items are matched by component name against the constants above.
                                // The text is set each time the popup is customized, so it follows
                                // the current locale.
                                if (comp.getName().equals(AUTO_COL_RESIZE_TERM)) {
                                    ((JMenuItem) comp).setText(TranslationUtils.t(VisionAdvancedTable.this, BundleUtil.i18n("fpmi.Components.PowerTable.headerPopupMenu.autoResizeColumn")));
                                } else if (comp.getName().equals(HIDE_COLUMN_TERM)) {
                                    ((JMenuItem) comp).setText(TranslationUtils.t(VisionAdvancedTable.this, BundleUtil.i18n("fpmi.Components.PowerTable.headerPopupMenu.hideColumn")));
                                } else if (comp.getName().equals(MORE_TERM)) {
                                    ((JMenuItem) comp).setText(TranslationUtils.t(VisionAdvancedTable.this, BundleUtil.i18n("fpmi.Components.PowerTable.headerPopupMenu.more")));
                                } else if (comp.getName().equals(RESET_TO_DEFAULT_TERM)) {
                                    ((JMenuItem) comp).setText(TranslationUtils.t(VisionAdvancedTable.this, BundleUtil.i18n("fpmi.Components.PowerTable.headerPopupMenu.resetToDefault")));
                                } else if (comp.getName().equals(AUTO_RESIZE_ALL_TERM)) {
                                    ((JMenuItem) comp).setText(TranslationUtils.t(VisionAdvancedTable.this, BundleUtil.i18n("fpmi.Components.PowerTable.headerPopupMenu.autoResizeAll")));
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    // The current column layout is saved as a preference before fireTableStructureChanged rebuilds
    // the columns with freshly translated labels, and it is restored afterwards so that column
    // order, widths and visibility survive the locale change. The header menus are then rebuilt to
    // get translated item text.
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);

        // lookup and localize column headers
        String temp = TableUtils.getTablePreference(table);
        // Only a Renderer is told the new locale. It compares that locale with each column's
        // attributes on the next paint and rebuilds its formats there.
        TableCellRenderer renderer = table.getDefaultCellRenderer();

        if (renderer instanceof Renderer) {
            ((Renderer) renderer).localeChanged(newLocale);
        }

        model.fireTableStructureChanged();

        TableUtils.setTablePreference(table, temp);

        initHeaderPopupMenus();

        revalidate();
    }

    // Does nothing while the inherited context field is null. onStartup and setExtensionFunctions
    // call it again later, and the columnAttributesData listener calls it on each attribute
    // change.
    private void updateColumnAttributes() {
        if (context != null) {
            model.updateColumnAttributes();
            EDTUtil.coalescingInvokeLater(updateColumns);
        }
    }

    // Gives each editable visible column its editor. The order of precedence is a configureEditor
    // "editor" entry, then an "options" entry, then boolean, number, date and finally text.
    // Non-editable columns are skipped and keep any editor they already had.
    private Runnable updateColumns = new Runnable() {
        @Override
        public void run() {
            for (int c = 0; c < table.getColumnModel().getColumnCount(); c++) {
                TableColumn column = table.getColumnModel().getColumn(c);
                TableCellEditor editor = null;
                int modelIndex = column.getModelIndex();
                int datasetIndex = model.modelToDataset(modelIndex);
                Class colType = model.getColumnClass(modelIndex);
                AdvancedTableColumnAttributes attributes = model.getColumnAttributes(modelIndex);
                if (attributes.isEditable()) {
                    // configureEditor receives the dataset column index and name, not the view or
                    // Model index.
                    Map extensions = ExtensionFunction.invoke(VisionAdvancedTable.this, log, "configureEditor",
                            Map.class, null, datasetIndex, model.getData().getColumnName(datasetIndex));
                    if (extensions != null && extensions.containsKey("editor")) {
                        editor = (TableCellEditor) extensions.get("editor");
                    } else if (extensions != null && extensions.containsKey("options")) {
                        Object test = extensions.get("options");
                        // initOptionsEditor returns null for a malformed options value. editor
                        // then stays null and the column's existing editor is left in place.
                        editor = initOptionsEditor(test);
                    } else if (attributes.isTreatAsBoolean() || TypeUtilities.isBoolean(colType)) {
                        editor = new BooleanCheckBoxCellEditor();
                    } else if (TypeUtilities.isProperNumber(colType)) {
                        editor = new FormattedCellEditor(colType, attributes, -1, getClickCountToStart());
                    } else if (Date.class.isAssignableFrom(colType)) {
                        DateCellEditor dateEditor = new DateCellEditor(true);
                        dateEditor.setTimeDisplayed(true);
                        editor = dateEditor;
                    } else {
                        editor = new TextCellEditor(colType, attributes, -1, getClickCountToStart());
                    }
                    if (editor != null) {
                        // The editor and options keys are removed, and any remaining entries are
                        // applied as bean properties through a wrapper. For example, {"options":
                        // seq, "font": f} yields a wrapped combo editor that sets font, while
                        // {"editor": e} alone leaves an empty map, so e is installed directly.
                        if (extensions != null) {
                            extensions.remove("editor");
                            extensions.remove("options");
                            if (!extensions.isEmpty()) {
                                column.setCellEditor(new TableCellEditorOptionsWrapper(editor, extensions));
                            }
                        }
                        if (extensions == null || extensions.isEmpty()) {
                            column.setCellEditor(editor);
                        }
                    }

                }
            }
        }

        // options must be a Python sequence of sequences. From each item, the first element
        // becomes the stored value and the last element becomes the display text. For example,
        // [[1,"One"],[2,"Two"]] gives values [1,2] and display text ["One","Two"], and a
        // one-element item [5] uses 5 for both.
        private TableCellEditor initOptionsEditor(Object options) {
            if (options instanceof PyObject && ((PyObject) options).isSequenceType()) {
                List<Object> values = new ArrayList<>();
                List<String> display = new ArrayList<>();
                for (PyObject item : ((PyObject) options).asIterable()) {
                    // A null, non-sequence or empty item is skipped with a warning, so the combo
                    // box may end up with fewer entries than the sequence.
                    if (item == null || !item.isSequenceType() || item.__len__() <= 0) {
                        log.warnf("Extension function 'configureEditor' returned incorrect item in options " +
                                "sequence: %s", item);
                        continue;
                    }
                    Object key = item.__finditem__(0).__tojava__(Object.class);
                    String value = TypeUtilities.toString(
                            item.__finditem__(item.__len__() - 1).__tojava__(Object.class));
                    values.add(key);
                    display.add(value);
                }
                // The combo box holds the stored values, and OptionsRenderer swaps in the display
                // text. It is not editable, so only listed values can be committed.
                JComboBox box = new JComboBox<>(values.toArray());
                box.setRenderer(new OptionsRenderer(values, display));
                box.setEditable(false);
                box.setBorder(null);
                return new DefaultCellEditor(box);
            } else {
                log.warnf("Extension function 'configureEditor' returned unknown type for 'options' param: %s",
                        options);
            }
            return null;
        }

    };

    private void updateViewDataset() {
        EDTUtil.coalescingInvokeLater(updateViewDataset);
    }

    // Rebuilds viewDataset from what is on screen. Columns come in view order with their header
    // text, types come from the model's column classes, and rows come in sorted and filtered
    // order. For example, with dataset columns A, B, C, where B is hidden and C has been dragged
    // first, the result has columns C and A.
    private Runnable updateViewDataset = new Runnable() {
        @Override
        public void run() {
            // This local model shadows the field. It is the table's outermost model, so
            // getValueAt(r, index) returns rows in view order.
            TableModel model = table.getModel();
            TableColumnModel columnModel = table.getColumnModel();

            int columnCount = columnModel.getColumnCount();
            int rowCount = model.getRowCount();

            // The array is indexed by column first and row second, and it is filled one column at
            // a time in that order.
            Object[][] data = new Object[columnCount][rowCount];
            List<String> columnNames = new ArrayList<String>(columnCount);
            List<Class<?>> columnTypes = new ArrayList<Class<?>>(columnCount);

            for (int c = 0; c < columnCount; c++) {
                TableColumn col = columnModel.getColumn(c);
                int index = col.getModelIndex();
                columnNames.add(TypeUtilities.toString(col.getHeaderValue()));
                columnTypes.add(model.getColumnClass(index));
                for (int r = 0; r < rowCount; r++) {
                    data[c][r] = model.getValueAt(r, index);
                }
            }

            Dataset old = viewDataset;
            viewDataset = new BasicDataset(columnNames, columnTypes, data);
            // A property change is fired on every rebuild, passing the previous snapshot as the
            // old value.
            firePropertyChange("viewDataset", old, viewDataset);
        }
    };

    public Dataset getViewDataset() {
        return viewDataset;
    }

    public void setViewDataset(Dataset viewDataset) {
    }

    // Forwards every editor call to the wrapped editor. Each time an editor component is fetched,
    // it also applies the extra configureEditor entries to that component as bean properties.
    private class TableCellEditorOptionsWrapper implements TableCellEditor {
        TableCellEditor editor;
        Map<String, Object> options;
        BeanHelper helper = null;

        public TableCellEditorOptionsWrapper(TableCellEditor editor, Map<String, Object> options) {
            this.editor = editor;
            this.options = options;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            Component c = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
            // The BeanHelper is reused while the editor keeps returning the same component class
            // and is looked up again only when the class changes.
            if (helper == null || helper.getType() != c.getClass()) {
                helper = BeanHelper.forClass(c.getClass());
            }
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                helper.setQuiet(c, entry.getKey(), entry.getValue(), log);
            }

            return c;
        }

        @Override
        public Object getCellEditorValue() {
            return editor.getCellEditorValue();
        }

        @Override
        public boolean isCellEditable(EventObject anEvent) {
            return editor.isCellEditable(anEvent);
        }

        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            return editor.shouldSelectCell(anEvent);
        }

        @Override
        public boolean stopCellEditing() {
            return editor.stopCellEditing();
        }

        @Override
        public void cancelCellEditing() {
            editor.cancelCellEditing();
        }

        @Override
        public void addCellEditorListener(CellEditorListener l) {
            editor.addCellEditorListener(l);
        }

        @Override
        public void removeCellEditorListener(CellEditorListener l) {
            editor.removeCellEditorListener(l);
        }
    }

    // Maps each combo value to its display text by a linear search that compares with
    // Objects.equal. When values repeat, the last match wins; a value with no match keeps the text
    // set by the superclass.
    private class OptionsRenderer extends ComboListCellRenderer {
        List<Object> values;
        List<String> displayValues;

        public OptionsRenderer(List<Object> values, List<String> displayValues) {
            this.values = values;
            this.displayValues = displayValues;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            for (int i = 0; i < values.size(); i++) {
                if (Objects.equal(value, values.get(i))) {
                    setText(displayValues.get(i));
                }
            }

            return this;
        }
    }

    @Override
    protected void onStartup() {
        // Runs on the event thread after startup. The initialize extension runs first, then
        // attributes and editors are rebuilt now that context is available, and finally any stored
        // default column view is applied.
        EventQueue.invokeLater(() -> {
            ExtensionFunction.invoke(this, log, "initialize", Void.class, null);
            updateColumnAttributes();
            if (StringUtils.isNotBlank(defaultColumnView)) {
                setDefaultColumnView(defaultColumnView, true);
            }
        });
    }

    // Returns the field array itself. It holds Model row indices: rows already selected come
    // first, followed by newly selected rows in view order.
    @ScriptFunction
    public int[] getSelectedRows() {
        return selectedRows;
    }

    @ScriptFunction
    public int[] getSelectedColumns() {
        return selectedCols;
    }

    // idx is a view column index, not a dataset index. An index outside the visible columns is
    // ignored, and the width is set as the column's preferred width.
    @ScriptFunction
    public void setColumnWidth(@ScriptArg("column") int idx, @ScriptArg("width") int width) {
        TableColumnModel model = table.getColumnModel();
        if (idx >= 0 && idx < model.getColumnCount()) {
            model.getColumn(idx).setPreferredWidth(width);
        }
    }

    // The view's selected row is converted to a Model row, so the result stays tied to the same
    // data when the sort order changes.
    public int getSelectedRow() {
        return rowIndexToModelIndex(table.getSelectedRow());
    }

    public int getSelectedColumn() {
        return columnIndexToDatasetIndex(table.getSelectedColumn());
    }

    // Takes a dataset column index. The call does nothing when that column is hidden or no longer
    // present in the view.
    public void setSelectedColumn(int col) {
        int columnIndex = datasetIndexToColumnIndex(col);
        if (columnIndex > -1) {
            table.setColumnSelectionInterval(columnIndex, columnIndex);
        }
    }

    // Unwinds the sort and filter layers to a Model row, which is also the dataset row.
    public int rowIndexToModelIndex(int viewRow) {
        return TableModelWrapperUtils.getActualRowAt(table.getModel(), viewRow);
    }

    // Returns the view column's Model index, or -1 when columnIndex is outside the visible
    // columns.
    public int columnIndexToModelIndex(int columnIndex) {

        TableColumnModel cm = table.getColumnModel();
        if (columnIndex > -1 && columnIndex < cm.getColumnCount()) {
            return cm.getColumn(columnIndex).getModelIndex();
        } else {
            return -1;
        }
    }

    // Maps a view column to a Model column and then to a dataset column, and -1 passes through as
    // -1. For example, with A, B (hidden), C, Model columns are A=0 and C=1; after C is dragged
    // first, view 0 becomes Model 1 and then dataset 2.
    public int columnIndexToDatasetIndex(int columnIndex) {
        int modelIndex = columnIndexToModelIndex(columnIndex);
        return model.modelToDataset(modelIndex);
    }

    // Searches the column model linearly for the Model index. It returns -1 when the dataset
    // column is hidden or has been removed through the column chooser.
    public int datasetIndexToColumnIndex(int columnIndex) {
        int modelIndex = model.datasetToModel(columnIndex);
        TableColumnModel cm = table.getColumnModel();
        for (int c = 0; c < cm.getColumnCount(); c++) {
            if (cm.getColumn(c).getModelIndex() == modelIndex) {
                return c;
            }
        }
        return -1;
    }

    // Takes a view row index and passes it directly to the table. A negative value clears the
    // whole selection.
    public void setSelectedRow(int row) {
        if (row < 0) {
            table.clearSelection();
        } else {
            table.setRowSelectionInterval(row, row);
        }
    }

    public boolean isHeaderResizeMenus() {
        return headerResizeMenus;
    }

    // The header menus are rebuilt at once, so the change takes effect on the next right-click.
    public void setHeaderResizeMenus(boolean headerResizeMenus) {
        this.headerResizeMenus = headerResizeMenus;
        initHeaderPopupMenus();
    }

    public boolean isHeaderColumnChooserMenus() {
        return headerColumnChooserMenus;
    }

    public void setHeaderColumnChooserMenus(boolean headerColumnChooserMenus) {
        this.headerColumnChooserMenus = headerColumnChooserMenus;
        initHeaderPopupMenus();
    }

    public boolean isColumnReorderingAllowed() {
        return columnReorderingAllowed;
    }

    public void setColumnReorderingAllowed(boolean columnReorderingAllowed) {
        this.columnReorderingAllowed = columnReorderingAllowed;
        table.getTableHeader().setReorderingAllowed(columnReorderingAllowed);
    }

    public boolean isColumnResizingAllowed() {
        return columnResizingAllowed;
    }

    public void setColumnResizingAllowed(boolean columnResizingAllowed) {
        this.columnResizingAllowed = columnResizingAllowed;
        table.getTableHeader().setResizingAllowed(columnResizingAllowed);
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public void setHeaderVisible(boolean headerVisible) {
        // Nothing happens when the value is unchanged. Otherwise, setting the same viewport view
        // again makes the pane lay out its header anew with the zero or normal size.
        if (this.headerVisible != headerVisible) {
            this.headerVisible = headerVisible;
            setViewportView(table); // reset viewport to cause AWT to rebuild
        }

    }

    public void setHeaderFont(Font font) {
        table.getTableHeader().setFont(font);
    }

    public Font getHeaderFont() {
        return table.getTableHeader().getFont();
    }

    @Override
    public Dataset getData() {
        return model.getData();
    }

    public void setData(Dataset data) {
        try {
            // The listener is silenced first, so clearSelection and the reselection loops below
            // leave selectedRows and selectedCols untouched and can be replayed from them.
            selectionListener.pause();

            table.clearSelection();
            Dataset old = getData();
            // Model.setData fires either a structure change or a data change, and the selection is
            // restored afterwards in either case.
            model.setData(data);
            firePropertyChange("data", old, data);

            // Each remembered Model row is mapped to its view row in the new data and selected
            // again; view rows that are not below the row count are skipped.
            for (int modelRow : selectedRows) {
                int viewRow = TableModelWrapperUtils.getRowAt(table.getModel(), modelRow);
                if (viewRow < table.getRowCount())
                    table.getSelectionModel().addSelectionInterval(viewRow, viewRow);
            }

            for (int modelCol : selectedCols) {
                // Remembered dataset columns are kept only when the index is below the visible
                // column count and the column still maps to a view column.
                if (modelCol < table.getColumnCount()) {
                    int viewCol = this.datasetIndexToColumnIndex(modelCol);
                    if (viewCol > -1) table.getColumnModel().getSelectionModel().addSelectionInterval(viewCol, viewCol);
                }
            }
        } finally {
            // resume runs in finally, so the listener is never left silenced. It also rescans the
            // whole selection and fires selectedRows and selectedColumns if they changed.
            selectionListener.resume();
        }
    }

    public Dataset getCellSpanData() {
        return model.getCellSpanData();
    }

    public void setCellSpanData(Dataset cellSpanData) {
        Dataset old = getCellSpanData();
        model.setCellSpanData(cellSpanData);
        firePropertyChange("cellSpanData", old, cellSpanData);

        // Outside runtime mode, a non-empty span dataset turns off column reordering and sorting.
        // Spans are looked up by the row and column numbers given in the span data.
        if (FPMISystem.getMode() != FPMISystem.Mode.RUNTIME && cellSpanData != null && cellSpanData.getRowCount() > 0) {
            setColumnReorderingAllowed(false);
            setSortingEnabled(false);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (table != null) {
            table.setFont(font);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (table != null) {
            table.setForeground(fg);
        }
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (table != null) {
            // the table background ignores alpha
            if (bg.getAlpha() < 255) {
                // For example, a background of (255,0,0,128) becomes opaque (255,0,0) on the
                // table, while the pane keeps the colour with its alpha.
                bg = new Color(bg.getRed(), bg.getGreen(), bg.getBlue());
            }

            table.setBackground(bg);
        }
    }

    public int getClickCountToStart() {
        return table.getClickCountToStart();
    }

    public void setClickCountToStart(int i) {
        table.setClickCountToStart(i);
    }

    public Color getSelectionBackground() {
        return table.getSelectionBackground();
    }

    public Color getSelectionForeground() {
        return table.getSelectionForeground();
    }

    public void setSelectionForeground(Color selectionForeground) {
        table.setSelectionForeground(selectionForeground);
    }

    public void setSelectionBackground(Color selectionBackground) {
        table.setSelectionBackground(selectionBackground);
    }

    public int getSelectionMode() {
        return table.getSelectionModel().getSelectionMode();
    }

    public void setSelectionMode(int i) {
        table.setSelectionMode(i);
    }

    public boolean getColumnSelectionAllowed() {
        return table.getColumnSelectionAllowed();
    }

    public boolean getRowSelectionAllowed() {
        return table.getRowSelectionAllowed();
    }

    public void setColumnSelectionAllowed(boolean columnSelectionAllowed) {
        table.setColumnSelectionAllowed(columnSelectionAllowed);
    }

    public void setRowSelectionAllowed(boolean rowSelectionAllowed) {
        table.setRowSelectionAllowed(rowSelectionAllowed);
    }

    public boolean isNonContiguousCellSelection() {
        return table.isNonContiguousCellSelection();
    }

    public void setNonContiguousCellSelection(boolean b) {
        table.setNonContiguousCellSelection(b);
    }

    public boolean getShowHorizontalLines() {
        return table.getShowHorizontalLines();
    }

    public void setShowHorizontalLines(boolean showHorizontalLines) {
        table.setShowHorizontalLines(showHorizontalLines);
    }

    public boolean getShowVerticalLines() {
        return table.getShowVerticalLines();
    }

    public void setShowVerticalLines(boolean showVerticalLines) {
        table.setShowVerticalLines(showVerticalLines);
    }

    public Color getGridColor() {
        return table.getGridColor();
    }

    public void setGridColor(Color gridColor) {
        table.setGridColor(gridColor);
    }

    public void setInterCellSpacing(Dimension spacing) {
        table.setIntercellSpacing(spacing);
    }

    public Dimension getInterCellSpacing() {
        return table.getIntercellSpacing();
    }

    public int getAutoResizeMode() {
        return table.getAutoResizeMode();
    }

    public void setAutoResizeMode(int i) {
        table.setAutoResizeMode(i);
    }

    // A counter exposed through LoadingMonitor. Each set fires propertiesLoading with the old and
    // new values.
    private int propertiesLoading = 0;

    @Override
    public int getPropertiesLoading() {
        return propertiesLoading;
    }

    @Override
    public void setPropertiesLoading(int i) {
        int old = propertiesLoading;
        propertiesLoading = i;
        firePropertyChange("propertiesLoading", old, propertiesLoading);
    }

    public int getRowHeight() {
        return table.getRowHeight();
    }

    public void setRowHeight(int rowHeight) {
        // While row auto-resize is on, the requested height is ignored.
        if (!table.isRowAutoResizes()) {
            table.setRowHeight(rowHeight);
        }
    }

    public boolean isRowResizeEnabled() {
        return table.isRowAutoResizes();
    }

    public void setRowResizeEnabled(boolean resize) {
        boolean wasEnabled = isRowResizeEnabled();
        table.setRowAutoResizes(resize);
        // When auto-resize is switched off, the current height is written back. Auto-resize is now
        // off, so the call takes effect and fixes the rows at the height they had.
        if (wasEnabled && !resize) {
            setRowHeight(getRowHeight());
        }
    }

    public boolean isRowDragEnabled() {
        return table.getDragEnabled();
    }

    public void setRowDragEnabled(boolean en) {
        table.setDragEnabled(en);
    }

    public boolean isSortingEnabled() {
        return table.isSortingEnabled();
    }

    public void setSortingEnabled(boolean en) {
        table.setSortingEnabled(en);
    }

    public JideTable getTable() {
        return table;
    }

    // Allow for toplevel extensions
    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        this.extensionFunctions = map;
        // The editors and header styles come from extension functions, so a new map triggers a
        // signature and editor rebuild.
        updateColumnAttributes();
    }

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // The table is enabled only when componentEnabled is true and the
        // vision-disabled-permissions client property is not Boolean.TRUE.
        table.setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }


    public String getDefaultColumnView() {
        return defaultColumnView;
    }

    public void setDefaultColumnView(String defaultColumnView) {
        setDefaultColumnView(defaultColumnView, true);
    }

    // Stores the value and fires defaultColumnView. It applies the view to the table on the event
    // thread only when update is true and the component is running. The preview-mode capture
    // passes false so that the value it reads is not written back.
    private void setDefaultColumnView(final String defaultColumnView, boolean update) {
        String old = this.defaultColumnView;
        this.defaultColumnView = defaultColumnView;
        firePropertyChange("defaultColumnView", old, defaultColumnView);
        if (update && isComponentRunning()) {
            EventQueue.invokeLater(() ->
                    TableUtils.setTablePreferenceByName(table, defaultColumnView)
            );
        }
    }

    // The argument is not read. Any call replaces the data with 200 random rows in five typed
    // columns, using integer, float, hex string, boolean and date values.
    public void setTest(boolean test) {
        DatasetBuilder b = DatasetBuilder.newBuilder();
        b.colNames("Int Column", "Float Column", "String Column", "Boolean Column", "Date Column");
        b.colTypes(Integer.class, Float.class, String.class, Boolean.class, Date.class);
        Random rand = new Random();
        for (int r = 0; r < 200; r++) {
            b.addRow(rand.nextInt(100), rand.nextFloat(), HexUtils.toHexString(rand.nextInt()),
                    rand.nextBoolean(), new Date());
        }
        setData(b.build());
    }

    public boolean getTest() {
        return false;
    }

    @ScriptFunction
    @KeywordArgs(names = {"fitWidth", "headerFormat", "footerFormat", "showDialog", "landscape"},
            types = {Boolean.class, String.class, String.class, Boolean.class, Boolean.class})
    public boolean print(PyObject[] pyArgs, String[] keywords) {
        // The keyword defaults are fitWidth true, no header, footer "Page {0}", showDialog true
        // and landscape false. JTable page formats take the page number as argument {0}.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, VisionAdvancedTable.class, "print");
        boolean fitWidth = args.getBooleanArg("fitWidth", true);
        String headerFormat = args.getStringArg("headerFormat");
        String footerFormat = args.getStringArg("footerFormat", "Page {0}");
        boolean showDialog = args.getBooleanArg("showDialog", true);
        boolean landscape = args.getBooleanArg("landscape", false);
        // The popup context starts before printing and ends in finally, so it is closed even when
        // printing fails.
        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        try {
            context.startPopup();
            JTable.PrintMode printMode = fitWidth ? JTable.PrintMode.FIT_WIDTH : JTable.PrintMode.NORMAL;
            // A null pattern stays null instead of producing a MessageFormat, so omitting
            // headerFormat prints no header.
            MessageFormat headerFormatArg = headerFormat == null ? null : new MessageFormat(headerFormat);
            MessageFormat footerFormatArg = footerFormat == null ? null : new MessageFormat(footerFormat);
            return PMITable._print(table, printMode, headerFormatArg, footerFormatArg, showDialog, landscape);
        } catch (PrinterException e) {
            // A PrinterException is shown to the user and reported as a false result; other
            // exceptions propagate after endPopup.
            ErrorUtil.showError("Error printing.", e);
            return false;
        } finally {
            context.endPopup();
        }
    }

    public boolean updateWidths() {
        return false;
    }

    @Override
    public Map<String, AdvancedTableColumnAttributes> getColumnAttributes() {
        return columnAttributes;
    }

    @Override
    public void setColumnAttributes(Map<String, AdvancedTableColumnAttributes> attributes) {
        // The old value is built from the previous map before the replacement. Firing
        // columnAttributesData then reaches the constructor's listener, which rebuilds the
        // signature.
        Dataset old = getColumnAttributesData();
        this.columnAttributes = attributes;
        firePropertyChange("columnAttributesData", old, getColumnAttributesData());
    }

    public Dataset getColumnAttributesData() {
        return new ColumnAttributesDataSet(columnAttributes);
    }

    // Converts the dataset form into the name-keyed map and fires the same columnAttributesData
    // property as setColumnAttributes.
    public void setColumnAttributesData(Dataset d) {
        Dataset old = getColumnAttributesData();
        this.columnAttributes =
                ColumnAttributesMap.create(d, AdvancedTableColumnAttributes.class);
        firePropertyChange("columnAttributesData", old, getColumnAttributesData());
    }

    // Tracks the single selected row and column through PropChangeHolder and keeps the
    // selectedRows and selectedCols arrays, firing property changes only when an array's contents
    // differ.
    private class TableSelectionListener implements ListSelectionListener {
        PropChangeHolder<Integer> selectedRow = new PropChangeHolder<Integer>(VisionAdvancedTable.this, "selectedRow");
        PropChangeHolder<Integer> selectedColumn = new PropChangeHolder<Integer>(VisionAdvancedTable.this, "selectedColumn");
        boolean silence = false;

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Events are ignored while paused, and so are adjusting events, so a drag selection is
            // reported once, when the drag ends.
            if (silence || e.getValueIsAdjusting()) {
                return;
            }
            if (e.getSource() == table.getSelectionModel()) {
                updateRows(e.getFirstIndex(), e.getLastIndex());
            } else {
                updateColumns(e.getFirstIndex(), e.getLastIndex());
            }
        }

        /**
         * Keeps previously selected Model rows that are still selected in their current view
         * position, then appends rows in the event's range that are newly selected. For example,
         * with selectedRows [4], ctrl-clicking view row 2, which maps to Model row 9, gives [4,9].
         */
        private void updateRows(int firstIndex, int lastIndex) {
            selectedRow.valueChanged(getSelectedRow());

            // update the multi-select array
            List<Integer> newSelectedRows = new ArrayList<Integer>();

            // copy forward any from the old active selection
            for (int modelRow : selectedRows) {
                // getRowAt maps a model row to its view row through the filter and sort layers.
                if (table.isRowSelected(TableModelWrapperUtils.getRowAt(table.getModel(), modelRow))) {
                    newSelectedRows.add(modelRow);
                }
            }
            // add any for this selection event
            for (int i = firstIndex; i <= lastIndex; i++) {
                int row = rowIndexToModelIndex(i);
                if (table.isRowSelected(i) && !newSelectedRows.contains(row)) {
                    newSelectedRows.add(row);
                }
            }
            // I have a List<Integer>, but i need an int[]!
            int[] newArray = new int[newSelectedRows.size()];
            for (int i = 0; i < newSelectedRows.size(); i++) {
                newArray[i] = newSelectedRows.get(i);
            }
            int[] oldArray = selectedRows;
            selectedRows = newArray;
            // Arrays.equals compares contents, so an event that leaves the same rows selected
            // fires nothing.
            if (!Arrays.equals(oldArray, newArray)) {
                firePropertyChange("selectedRows", oldArray, newArray);
            }
        }

        private void updateColumns(int firstIndex, int lastIndex) {
            selectedColumn.valueChanged(getSelectedColumn());
            // update the multi-select array
            List<Integer> newSelectedCols = new ArrayList<Integer>();

            // copy forward any from the old active selection
            for (int modelCol : selectedCols) {
                // Old entries are dataset columns, mapped back to view columns here. A hidden
                // column maps to -1 and is dropped.
                if (table.isColumnSelected(datasetIndexToColumnIndex(modelCol))) {
                    newSelectedCols.add(modelCol);
                }
            }

            // add any for this selection event
            for (int i = firstIndex; i <= lastIndex; i++) {

                // New entries are stored as dataset indices, matching what
                // datasetIndexToColumnIndex expects on the next event.
                int col = columnIndexToDatasetIndex(i);
                if (table.isColumnSelected(i) && !newSelectedCols.contains(col)) {
                    newSelectedCols.add(col);
                }
            }
            //I have a List<Integer>, but i need an int[]!
            int[] newArray = new int[newSelectedCols.size()];
            for (int i = 0; i < newSelectedCols.size(); i++) {
                newArray[i] = newSelectedCols.get(i);
            }
            int[] oldArray = selectedCols;
            selectedCols = newArray;

            if (!Arrays.equals(oldArray, newArray)) {
                firePropertyChange("selectedColumns", oldArray, newArray);
            }
        }

        public void pause() {
            silence = true;
        }

        public void resume() {
            silence = false;
            // After a pause, every row and every column is rescanned, because events delivered
            // during the pause were dropped.
            updateRows(0, table.getRowCount() - 1);
            updateColumns(0, table.getColumnModel().getColumnCount() - 1);
        }
    }

    // A single instance renders every cell, so all state must be reset on each call. The number
    // and date formats are cached by their last pattern, so applyPattern runs again only when
    // consecutive cells use different patterns.
    private class Renderer extends DefaultTableCellRenderer implements LocaleListener {

        DecimalFormat numberFormat = new DecimalFormat();
        String lastNumberPattern;

        SimpleDateFormat dateFormat = new SimpleDateFormat();
        String lastDatePattern;
        Locale locale;
        /**
         * This is captured when the Renderer is constructed, so the table must already exist at
         * that point.
         */
        TableCellRenderer booleanRenderer = table.getDefaultRenderer(Boolean.class);

        public Renderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable theTable, Object value, boolean isSelected,
                                                       boolean hasFocus, int viewRow, int viewCol) {

            // The Model column selects the attributes, while the dataset column and name are what
            // configureCell receives.
            int modelRow = VisionAdvancedTable.this.rowIndexToModelIndex(viewRow);
            int modelCol = VisionAdvancedTable.this.columnIndexToModelIndex(viewCol);
            int datasetCol = VisionAdvancedTable.this.columnIndexToDatasetIndex(viewCol);
            String columnName = VisionAdvancedTable.this.model.getData().getColumnName(datasetCol);

            AdvancedTableColumnAttributes attrib = VisionAdvancedTable.this.model.getColumnAttributes(modelCol);
            // and now the design specific configurations...
            setCellDefaults();
            // setCellDefaults runs first, so colours, border, font and tooltip changed by
            // configureCell on an earlier cell do not carry over to this one.
            super.getTableCellRendererComponent(VisionAdvancedTable.this.table, value, isSelected, hasFocus, viewRow, viewCol);

            Class vClass = null;
            if (value != null) {
                vClass = value.getClass();
            }

            String text;
            JComponent renderer = this;
            // When the renderer's locale differs from the locale stored on the column's
            // attributes, the number format is reset, the date format is rebuilt with the column
            // pattern in that locale, and the locale is stored on the attributes. Later cells of
            // that column then skip this step.
            if (locale != null && !locale.equals(attrib.getLocale())) {
                numberFormat = new DecimalFormat();
                lastNumberPattern = null;
                try {
                    lastDatePattern = attrib.getDateFormat();
                    dateFormat = new SimpleDateFormat(lastDatePattern, locale);
                } catch (IllegalArgumentException ex) {
                    log.warnf("Bad number format: '%s'", lastDatePattern, ex);
                }
                attrib.setLocale(locale);
            }

            if (value instanceof Boolean || attrib.isTreatAsBoolean()) {
                // A null value renders as an unchecked box; other values are coerced to Boolean.
                // The label text is then set to empty.
                boolean boolValue = value == null ? false : (Boolean) TypeUtilities.coerce(value, Boolean.class);
                renderer = (JComponent) booleanRenderer.
                        getTableCellRendererComponent(theTable, boolValue, isSelected, hasFocus, viewRow, viewCol);
                text = "";
            } else {
                int halign = attrib.getHorizontalAlignment();
                // The value -9 means the alignment is chosen from the cell's value: numbers are
                // right-aligned and everything else is left-aligned.
                if (halign == -9) {
                    if (TypeUtilities.isProperNumber(vClass)) {
                        halign = RIGHT;
                    } else {
                        halign = LEFT;
                    }
                }
                setHorizontalAlignment(halign);
                setVerticalAlignment(attrib.getVerticalAlignment());

                if (value instanceof Date) {
                    String fmtStr = attrib.getDateFormat();
                    // lastDatePattern is updated only after the pattern is applied successfully,
                    // so a bad pattern is retried and warned about on each later cell while the
                    // previous pattern stays in use.
                    if (!Objects.equal(lastDatePattern, fmtStr)) {
                        try {
                            dateFormat.applyPattern(fmtStr);
                            lastDatePattern = fmtStr;
                        } catch (IllegalArgumentException ex) {
                            log.warnf("Bad date format: '%s'", fmtStr, ex);
                        }
                    }
                    text = dateFormat.format((Date) value);
                } else if (TypeUtilities.isProperNumber(vClass)) {
                    String fmtStr = attrib.getNumberFormat();
                    // Numbers follow the same caching as dates. For example, the pattern "0.00"
                    // turns 5 into "5.00".
                    if (!Objects.equal(lastNumberPattern, fmtStr)) {
                        try {
                            numberFormat.applyPattern(fmtStr);
                            lastNumberPattern = fmtStr;
                        } catch (IllegalArgumentException ex) {
                            log.warnf("Bad number format: '%s'", fmtStr, ex);
                        }
                    }
                    text = numberFormat.format(value);
                } else {
                    text = TypeUtilities.toString(value);
                }

                // Applied when either part is non-blank. For example, the prefix "$" with the
                // number 5 and the pattern "0.00" gives "$5.00".
                if (StringUtils.isNotBlank(attrib.getPrefix()) || StringUtils.isNotBlank(attrib.getSuffix())) {
                    text = attrib.getPrefix() + text + attrib.getSuffix();
                }
                // Only String values wrap. A new multiline renderer is created for each such cell
                // and given the already-formatted text.
                if (value instanceof String && attrib.isWrapText()) {
                    // todo: maybe we need to base it on the return type of the component
                    TableCellRenderer multilineRenderer = new MultilineTableCellRenderer();
                    renderer = (JComponent) multilineRenderer.
                            getTableCellRendererComponent(VisionAdvancedTable.this.table, text,
                                    isSelected, hasFocus, viewRow, viewCol);
                }
            }

            // The label text is set even when another component is returned, and the copy action
            // reads it back with getText.
            setText(text);

            // configureCell receives the raw value, the formatted text, the Model row, the dataset
            // column and name, and the view row and column. A "renderer" entry is returned as is,
            // which skips the icon and property steps.
            Map<String, Object> custom = ExtensionFunction.invoke(VisionAdvancedTable.this, log, "configureCell",
                    Map.class, null, value, text, isSelected, modelRow, datasetCol, columnName, viewRow, viewCol);
            if (custom != null && custom.containsKey("renderer")) {
                return (JComponent) custom.get("renderer");
            }

            boolean icon = false;
            if (custom != null) {
                // iconPath is removed before the remaining entries are applied, so it is never set
                // as a bean property. On mobile the image is loaded at 24 by 24 and waited for
                // before it is shown.
                if (custom.containsKey("iconPath")) {
                    String iconPath = TypeUtilities.toString(custom.get("iconPath"));
                    if (FPMISystem.isMobile()) {
                        Image img = ImageLoader.getInstance().loadImage(iconPath, new Dimension(24, 24));
                        PathIcon.waitForImage(img);
                        setIcon(new ImageIcon(img));
                    } else {
                        setIcon(new PathIcon(this, iconPath, 24, 24));
                    }
                    icon = true;
                    custom.remove("iconPath");
                }
                // The remaining entries are set as bean properties on whichever component was
                // chosen: this label, the boolean renderer or the multiline renderer.
                for (Map.Entry<String, Object> entry : custom.entrySet()) {
                    String name = entry.getKey();
                    Object v = entry.getValue();
                    BeanHelper helper = BeanHelper.forClass(renderer.getClass());
                    helper.setQuiet(renderer, name, v, log);
                }
            }
            // Without this step, the shared label would keep the icon from the last cell that had
            // one.
            if (!icon) {
                setIcon(null);
            }
            return renderer;
        }

        private void setCellDefaults() {
            setBackground(VisionAdvancedTable.this.table.getBackground());
            setForeground(VisionAdvancedTable.this.table.getForeground());
            setBorder(VisionAdvancedTable.this.table.getBorder());
            setFont(VisionAdvancedTable.this.table.getFont());
            setToolTipText(VisionAdvancedTable.this.table.getToolTipText());
        }

        @Override
        public void localeChanged(Locale newLocale) {
            locale = newLocale;
        }
    }

    // Exposes only the visible columns, in signature order, and maps each one to its dataset
    // column. Rows match the dataset one to one. It also provides header styles and cell spans.
    private class Model extends AbstractSpanTableModel implements HeaderStyleModel, SpanModel {
        public TableSignature signature;
        private Dataset data;
        private Dataset cellSpanData;
        /**
         * Keyed by Point, with x as the row and y as the column. Misses are cached as
         * Optional.empty so that the span data is not scanned again. setCellSpanData clears the
         * cache.
         */
        private LoadingCache<Point, Optional<CellSpan>> cellSpanCache = CacheBuilder.newBuilder()
                .build(new CacheLoader<Point, Optional<CellSpan>>() {
                    @Override
                    public Optional<CellSpan> load(Point key) throws Exception {
                        // The span dataset is located by the column names row, column, width and
                        // height. Each cache miss scans all of its rows.
                        int rowIdx = cellSpanData.getColumnIndex("row");
                        int colIdx = cellSpanData.getColumnIndex("column");
                        int widthIdx = cellSpanData.getColumnIndex("width");
                        int heightIdx = cellSpanData.getColumnIndex("height");
                        for (int r = 0; r < cellSpanData.getRowCount(); r++) {
                            Integer row = TypeUtilities.toInteger(cellSpanData.getValueAt(r, rowIdx));
                            Integer col = TypeUtilities.toInteger(cellSpanData.getValueAt(r, colIdx));
                            if (Objects.equal(row, key.x) && Objects.equal(col, key.y)) {
                                Integer width = TypeUtilities.toInteger(cellSpanData.getValueAt(r, widthIdx));
                                Integer height = TypeUtilities.toInteger(cellSpanData.getValueAt(r, heightIdx));
                                // Note the argument order: height comes before width. For example,
                                // the span row (2,1,3,2) yields CellSpan(2,1,2,3), covering two
                                // rows and three columns starting at cell (2,1).
                                return Optional.of(new CellSpan(row, col, height, width));
                            }
                        }
                        return Optional.empty();
                    }
                });

        public Model() {
            this(null);
        }

        public Model(Dataset data) {
            // A null dataset becomes a single empty String column named "Empty". The signature
            // starts with no attributes, and the span dataset starts empty with its four integer
            // columns.
            if (data == null) {
                data = DatasetBuilder.newBuilder()
                        .colNames("Empty")
                        .colTypes(String.class)
                        .build();
            }
            this.data = data;
            Map<String, AdvancedTableColumnAttributes> empty = Collections.emptyMap();
            signature = new TableSignature(data, empty);
            cellSpanData = DatasetBuilder.newBuilder()
                    .colNames("row", "column", "width", "height")
                    .colTypes(Integer.class, Integer.class, Integer.class, Integer.class)
                    .build();
        }

        public Dataset getData() {
            return data;
        }

        public void setData(Dataset data) {
            // A null dataset becomes a dataset with no columns.
            if (data == null) {
                data = DatasetBuilder.newBuilder()
                        .build();
            }
            TableSignature newSignature = new TableSignature(data, columnAttributes);
            TableSignature oldSignature = signature;
            this.data = data;
            signature = newSignature;
            // When the visible columns change, the filters are cleared and the columns are
            // rebuilt, which fires columnAdded and queues updateColumns. When they are unchanged,
            // only the data is refreshed, so widths, order and filters stay.
            if (oldSignature.structureChange(newSignature)) {
                VisionAdvancedTable.this.filterableModel.clearFilters();
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        }

        public Dataset getCellSpanData() {
            return cellSpanData;
        }

        public void setCellSpanData(Dataset cellSpanData) {
            if (cellSpanData == null) {
                cellSpanData = DatasetBuilder.newBuilder()
                        .colNames("row", "column", "width", "height")
                        .colTypes(Integer.class, Integer.class, Integer.class, Integer.class)
                        .build();
            }
            this.cellSpanData = cellSpanData;
            // Cached lookups from the old span data would be stale, so the cache is cleared before
            // the span change is fired.
            cellSpanCache.invalidateAll();
            fireTableSpanChanged();
        }

        public boolean isCellSpanOn() {
            return cellSpanData.getRowCount() > 0;
        }

        public CellSpan getCellSpanAt(int row, int col) {
            try {
                // A checked exception thrown by the loader is logged and treated as no span.
                Optional<CellSpan> span = cellSpanCache.get(new Point(row, col));
                return span.orElse(null);
            } catch (ExecutionException e) {
                log.warn("Invalid cell span dataset.", e.getCause());
                return null;
            }
        }

        public int modelToDataset(int column) {
            // Model columns outside the signature map to -1.
            if (column >= 0 && column < signature.getColumnCount()) {
                return signature.getColumn(column).getDatasetIndex();
            } else {
                return -1;
            }
        }

        public int datasetToModel(int column) {
            // A linear search, since the signature's columns are ordered by dataset index but skip
            // hidden ones. It returns -1 for hidden or unknown columns.
            for (int c = 0; c < signature.getColumnCount(); c++) {
                if (signature.getColumn(c).getDatasetIndex() == column) {
                    return c;
                }
            }
            return -1;
        }

        public void updateColumnAttributes() {
            TableSignature oldSignature = signature;
            TableSignature newSignature = new TableSignature(data, columnAttributes);
            signature = newSignature;
            // Unlike setData, an attribute change keeps the filters even when the structure
            // changes.
            if (oldSignature.structureChange(newSignature)) {
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // When isCellEditable is defined as an extension, it decides every cell and the
            // column's editable flag is not consulted. Only a Boolean TRUE result makes a cell
            // editable; null or any other value means no.
            if (ExtensionFunction.isDefined(VisionAdvancedTable.this, "isCellEditable")) {
                int datasetCol = modelToDataset(col);
                String colName = data.getColumnName(datasetCol);
                Object value = data.getValueAt(row, datasetCol);
                return Boolean.TRUE.equals(ExtensionFunction.invoke(VisionAdvancedTable.this, log, "isCellEditable", Boolean.class, null,
                        row, datasetCol, colName, value));
            } else {
                return signature.getColumn(col).getAttributes().isEditable();
            }
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return signature.getColumn(col).getType();
        }

        @Override
        public int getRowCount() {
            return data.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return signature.getColumnCount();
        }

        @Override
        public Object getValueAt(int row, int col) {
            // The dataset value is coerced to the column's effective type. For example, a
            // treatAsBoolean integer column returns 1 as a Boolean.
            TableSignature.EffectiveColumn column = signature.getColumn(col);
            Object raw = data.getValueAt(row, column.getDatasetIndex());
            return TypeUtilities.coerceNullSafe(raw, column.getType());
        }

        @Override
        public void setValueAt(Object newValue, int row, int col) {
            // The dataset is not written to. The edit is passed to onCellEdited with the old and
            // new values, and the display changes only when that script sets new data.
            int datasetCol = modelToDataset(col);
            String colName = data.getColumnName(datasetCol);
            Object oldValue = data.getValueAt(row, datasetCol);
            ExtensionFunction.invoke(VisionAdvancedTable.this, log, "onCellEdited", Void.class, null,
                    row, datasetCol, colName, oldValue, newValue);
        }

        @Override
        public String getColumnName(int col) {
            return signature.getColumn(col).getLabel();
        }

        public AdvancedTableColumnAttributes getColumnAttributes(int col) {
            return signature.getColumn(col).getAttributes();
        }

        /**
         * Always true, so the header renderer always asks getHeaderStyleAt for each column's
         * style.
         */
        public boolean isHeaderStyleOn() {
            return true;
        }

        public CellStyle getHeaderStyleAt(int row, int col) {
            return signature.getColumn(col).getHeaderStyle();
        }
    }

    // One shared BeanHelper applies configureHeaderStyle entries to each column's CellStyle.
    private BeanHelper cellStyleReflector = BeanHelper.forClass(CellStyle.class);

    // The ordered list of visible columns that every Model index refers to. Comparing two
    // signatures decides whether a change needs a column rebuild.
    private class TableSignature {
        private final AdvancedTableColumnAttributes defaultAttributes = new AdvancedTableColumnAttributes();
        private List<EffectiveColumn> columns;

        public TableSignature(Dataset data, Map<String, AdvancedTableColumnAttributes> attributes) {
            this.columns = new ArrayList<EffectiveColumn>(data.getColumnCount());
            for (int c = 0; c < data.getColumnCount(); c++) {
                // Columns without their own attributes share this signature's default attributes
                // object.
                AdvancedTableColumnAttributes attrs = attributes.get(data.getColumnName(c));
                if (attrs == null) {
                    attrs = defaultAttributes;
                }
                // Hidden columns are skipped, so Model indices shift past them. For example, A, B
                // (hidden), C gives Model 0 to dataset 0 and Model 1 to dataset 2.
                if (!attrs.isHidden()) {
                    this.columns.add(new EffectiveColumn(data.getColumnName(c), data.getColumnType(c), c, attrs));
                }
            }
        }

        public int getColumnCount() {
            return columns.size();
        }

        public EffectiveColumn getColumn(int c) {
            return columns.get(c);
        }

        public boolean structureChange(TableSignature newSignature) {
            // Columns are compared only by label, type, dataset index and sortable flag. A change
            // to, for example, a number format or the editable flag counts as a data change and
            // keeps the existing table columns.
            return !this.columns.equals(newSignature.columns);
        }

        private class EffectiveColumn {
            private String label;
            private Class clazz;
            private int datasetIndex;
            private AdvancedTableColumnAttributes attributes;
            private CellStyle headerStyle = new CellStyle();

            public EffectiveColumn(String colName, Class colType, int datasetIndex, AdvancedTableColumnAttributes attributes) {
                this.datasetIndex = datasetIndex;
                this.attributes = attributes;
                // A non-blank attribute label replaces the dataset column name in the header.
                if (StringUtils.isNotBlank(attributes.getLabel())) {
                    this.label = attributes.getLabel();
                } else {
                    this.label = colName;
                }
                // treatAsBoolean makes the column report Boolean as its class, so coercion, editor
                // choice and sorting all treat it as boolean.
                if (attributes.isTreatAsBoolean()) {
                    this.clazz = Boolean.class;
                } else {
                    this.clazz = colType;
                }
                // Headers start centred; the configureHeaderStyle entries then override the
                // style's properties by name. This runs for each visible column every time a
                // signature is built.
                headerStyle.setHorizontalAlignment(SwingConstants.CENTER);
                Map<String, Object> headerProps = ExtensionFunction.invoke(VisionAdvancedTable.this, log,
                        "configureHeaderStyle", Map.class, null, datasetIndex, colName);
                if (headerProps != null) {
                    for (Map.Entry<String, Object> e : headerProps.entrySet()) {
                        String propName = e.getKey();
                        Object value = e.getValue();
                        cellStyleReflector.setQuiet(headerStyle, propName, value, log);
                    }
                }
            }

            public AdvancedTableColumnAttributes getAttributes() {
                return attributes;
            }

            public CellStyle getHeaderStyle() {
                return headerStyle;
            }

            public void setHeaderStyle(CellStyle headerStyle) {
                this.headerStyle = headerStyle;
            }

            public Class getType() {
                return clazz;
            }

            public String getLabel() {
                // The label is translated on each call, so a locale change followed by a structure
                // change shows the new text.
                return TranslationUtils.t(VisionAdvancedTable.this.getTable(), label);
            }

            public int getDatasetIndex() {
                return datasetIndex;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) return true;
                if (obj == null) return false;
                if (getClass() != obj.getClass()) return false;
                final EffectiveColumn that = (EffectiveColumn) obj;
                // Two columns are equal when the label, type, dataset index and sortable flag
                // match; the header style and the other attributes are ignored.
                return Objects.equal(this.label, that.label) &&
                        Objects.equal(this.clazz, that.clazz) &&
                        this.datasetIndex == that.datasetIndex &&
                        this.attributes.isSortable() == that.attributes.isSortable();
            }
        }
    }

    public static final DataFlavor selectedRowsFlavor =
            LocalObjectTransferable.flavorForClass(SelectedRows.class);

    public class TableRowTransferHandler extends TransferHandler {

        @Override
        protected Transferable createTransferable(JComponent c) {
            // A drag carries the Model row indices selected at the moment it starts, together with
            // this table as the source.
            int[] rows = getSelectedRows();
            return new LocalObjectTransferable(new SelectedRows(VisionAdvancedTable.this, rows));
        }

        @Override
        public boolean canImport(TransferSupport info) {

            // Drops are accepted on the table itself or on the surrounding pane, but only for
            // drops carrying the selected-rows flavor.
            boolean correctComponent = info.getComponent() == table
                    || info.getComponent() instanceof VisionAdvancedTable;

            return correctComponent && info.isDrop() &&
                    info.isDataFlavorSupported(VisionAdvancedTable.selectedRowsFlavor);
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Only the MOVE action is offered, and exportToClipboard does nothing, so clipboard
            // copying goes through the table's own copy action.
            return MOVE;
        }

        @Override
        public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
            // do not export
        }

        @Override
        public boolean importData(TransferSupport info) {

            int index;
            // A drop on the pane appends at the end. A drop on the table uses its row, and a row
            // below zero or above the row count is clamped to the row count; for example, with 10
            // rows, a drop past the last row gives 10.
            if (info.getComponent() instanceof VisionAdvancedTable) {
                index = table.getModel().getRowCount();
            } else {
                JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
                index = dl.getRow();
                int max = table.getModel().getRowCount();
                if (index < 0 || index > max) {
                    index = max;
                }
            }

            try {
                // In preview mode a missing onRowsDropped handler only shows a warning, and the
                // invocation below still runs.
                if (FPMISystem.getMode() == FPMISystem.Mode.PREVIEW &&
                        (extensionFunctions == null || !extensionFunctions.containsKey("onRowsDropped"))) {
                    ErrorUtil.showWarning(BundleUtil.i18n("fpmi.PowerTable.NoRowDropHandler"));
                }
                // The rows are not moved here. onRowsDropped receives the wrapped source table,
                // its row indices, its data and the insert index, and it decides what changes.
                SelectedRows rows = (SelectedRows) info.getTransferable()
                        .getTransferData(selectedRowsFlavor);

                ExtensionFunction.invoke(VisionAdvancedTable.this, log,
                        "onRowsDropped", Void.class, null, new PyComponentWrapper(rows.getSourceTable()),
                        rows.getRows(), rows.getData(), index);

            } catch (Exception e) {
                log.error("Error dropping rows", e);
            }
            // true is returned even when the drop handler failed; the failure is only logged.
            return true;
        }
    }
}

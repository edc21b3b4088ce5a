// Stand-in for the host platform: a titled table of items with Add, Edit and Delete
// buttons above it. Subclasses give the columns (initColumns), load the items (items(), run in the
// background by update()) and act on the buttons (onAdd, onEdit, onDelete); the buttons are
// enabled by canAdd, canEdit and canDelete. A column whose isLoadOptions is true is edited by picking
// one of its loadOptions from a list.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractCRUDTable<T> extends JPanel {
    private static final LoggerEx LOG = LogUtil.getLogger("AbstractCRUDTable");

    protected CRUDJTable table;
    protected CRUDTableModel model;
    protected List<Column> tableColumns = new ArrayList<>();
    protected boolean requireConfirmOnDelete = true;

    protected final Action addAction = new AbstractAction("Add") {
        @Override
        public void actionPerformed(ActionEvent e) {
            onAdd();
        }
    };
    protected final Action editAction = new AbstractAction("Edit") {
        @Override
        public void actionPerformed(ActionEvent e) {
            List<T> selected = getSelected();
            if (!selected.isEmpty()) {
                onEdit(selected);
            }
        }
    };
    protected final Action deleteAction = new AbstractAction("Delete") {
        @Override
        public void actionPerformed(ActionEvent e) {
            List<T> selected = getSelected();
            if (selected.isEmpty()) {
                return;
            }
            if (requireConfirmOnDelete) {
                Object[] options = {yesText, noText};
                int choice = JOptionPane.showOptionDialog(AbstractCRUDTable.this,
                    String.format(deleteConfirmText, getNoun()), String.valueOf(getValue(Action.NAME)),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                if (choice != 0) {
                    return;
                }
            }
            onDelete(selected);
        }
    };
    protected final Action upAction = new AbstractAction("Up") {
        @Override
        public void actionPerformed(ActionEvent e) {
            onMove(-1);
        }
    };
    protected final Action downAction = new AbstractAction("Down") {
        @Override
        public void actionPerformed(ActionEvent e) {
            onMove(1);
        }
    };

    private String deleteConfirmText = "Delete the selected %s?";
    private String yesText = "Yes";
    private String noText = "No";
    private JPanel toolbar;
    private JScrollPane scroll;
    private boolean initialized;

    public AbstractCRUDTable() {
        this(true);
    }

    /** With false, the subclass calls initialize itself once it is ready. */
    public AbstractCRUDTable(boolean initialize) {
        super(new BorderLayout());
        if (initialize) {
            initialize(true);
        }
    }

    /** Builds the table and the buttons (once); loads the items when asked. */
    protected void initialize(boolean load) {
        if (!initialized) {
            initialized = true;
            initColumns(tableColumns);
            model = new CRUDTableModel();
            table = new CRUDJTable(model);
            table.setFillsViewportHeight(true);
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.getSelectionModel().addListSelectionListener(e -> updateEnabled());
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && canEdit() && isEnabled()) {
                        editAction.actionPerformed(null);
                    }
                }
            });
            toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            toolbar.setOpaque(false);
            for (Action a : new Action[]{addAction, editAction, deleteAction}) {
                JButton b = createToolbarButton(a);
                if (b != null) {
                    toolbar.add(b);
                }
            }
            table.setAutoCreateColumnsFromModel(false);
            updateColumns();
            model.addTableModelListener(e -> {
                if (e.getFirstRow() == javax.swing.event.TableModelEvent.HEADER_ROW) {
                    updateColumns();
                }
            });
            scroll = new JScrollPane(table);
            add(toolbar, BorderLayout.NORTH);
            add(scroll, BorderLayout.CENTER);
            updateEnabled();
        }
        if (load) {
            update();
        }
    }

    /** The layout insets of the panel, in MigLayout form. */
    protected String migInsets() {
        return "ins 0";
    }

    /** The button for a toolbar action; null leaves the action out. */
    protected JButton createToolbarButton(Action action) {
        JButton b = new JButton(action);
        b.setOpaque(false);
        return b;
    }

    protected abstract void initColumns(List<Column> columns);

    protected abstract String getNoun();

    protected abstract void onAdd();

    protected abstract void onEdit(List<T> toEdit);

    protected abstract void onDelete(List<T> toDelete);

    protected abstract Collection<T> items() throws Exception;

    /** Moves the selected item up (-1) or down (+1); not offered unless a subclass does it. */
    protected void onMove(int direction) {
    }

    /** Called after the items are (re)loaded. */
    protected void onAfterLoad() {
    }

    protected boolean canAdd() {
        return true;
    }

    protected boolean canEdit() {
        return getSelected().size() == 1;
    }

    protected boolean canDelete() {
        return !getSelected().isEmpty();
    }

    public void updateEnabled() {
        boolean en = isEnabled();
        addAction.setEnabled(en && canAdd());
        editAction.setEnabled(en && canEdit());
        deleteAction.setEnabled(en && canDelete());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (table != null) {
            table.setEnabled(enabled);
            updateEnabled();
        }
    }

    /** Reloads the items in the background, keeping the selection of items still there. */
    public void update() {
        new SwingWorker<Collection<T>, Object>() {
            @Override
            protected Collection<T> doInBackground() throws Exception {
                return items();
            }

            @Override
            protected void done() {
                try {
                    setItems(get());
                } catch (Exception e) {
                    LOG.error("Unable to load the " + getNoun() + " items.", e);
                    setItems(null);
                }
            }
        }.execute();
    }

    /** Shows the given items (null for none) and runs onAfterLoad. */
    protected void setItems(Collection<T> items) {
        List<T> selected = getSelected();
        model.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        model.fireTableDataChanged();
        for (T s : selected) {
            int i = model.items.indexOf(s);
            if (i >= 0) {
                int v = table.convertRowIndexToView(i);
                table.getSelectionModel().addSelectionInterval(v, v);
            }
        }
        updateEnabled();
        onAfterLoad();
    }

    public List<T> getItems() {
        return model == null ? new ArrayList<>() : new ArrayList<>(model.items);
    }

    public List<T> getSelected() {
        List<T> ret = new ArrayList<>();
        if (table == null) {
            return ret;
        }
        for (int r : table.getSelectedRows()) {
            ret.add(model.items.get(table.convertRowIndexToModel(r)));
        }
        return ret;
    }

    public void updateAddText(String text) {
        addAction.putValue(Action.NAME, text);
    }

    public void updateEditText(String text) {
        editAction.putValue(Action.NAME, text);
    }

    public void updateDeleteText(String text) {
        deleteAction.putValue(Action.NAME, text);
    }

    public void updateUpText(String text) {
        upAction.putValue(Action.NAME, text);
    }

    public void updateDownText(String text) {
        downAction.putValue(Action.NAME, text);
    }

    public void updateDeleteConfirm(String confirmText, String yesText, String noText, LoggerEx log) {
        this.deleteConfirmText = confirmText;
        this.yesText = yesText;
        this.noText = noText;
    }

    public void setRowHeight(int height) {
        if (table != null && height > 0) {
            table.setRowHeight(height);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (table != null) {
            table.setFont(font);
            table.getTableHeader().setFont(font);
        }
    }

    public void setHeaderBackground(Color color) {
        table.getTableHeader().setBackground(color);
    }

    public Color getHeaderBackground() {
        return table.getTableHeader().getBackground();
    }

    public void setHeaderTextColor(Color color) {
        table.getTableHeader().setForeground(color);
    }

    public Color getHeaderTextColor() {
        return table.getTableHeader().getForeground();
    }

    public void setTableBackground(Color color) {
        table.setBackground(color);
        scroll.getViewport().setBackground(color);
    }

    public Color getTableBackground() {
        return table.getBackground();
    }

    public void setTableForeground(Color color) {
        table.setForeground(color);
    }

    public Color getTableForeground() {
        return table.getForeground();
    }

    public void setWindowBackground(Color color) {
        setBackground(color);
    }

    public Color getWindowBackground() {
        return getBackground();
    }

    public void setWindowForeground(Color color) {
        setForeground(color);
    }

    public Color getWindowForeground() {
        return getForeground();
    }

    /** The table of a CRUD table: edits start after a number of clicks, per touchscreen mode. */
    public static class CRUDJTable extends JTable implements TouchscreenEnabledTable {
        private int clickCountToStart = 2;
        private int touchscreenMode = 0;

        public CRUDJTable(javax.swing.table.TableModel model) {
            super(model);
        }

        @Override
        public int getClickCountToStart() {
            return clickCountToStart;
        }

        public void setClickCountToStart(int clickCountToStart) {
            this.clickCountToStart = clickCountToStart;
        }

        @Override
        public int getTouchscreenMode() {
            return touchscreenMode;
        }

        public void setTouchScreenMode(int touchscreenMode) {
            this.touchscreenMode = touchscreenMode;
        }

        /** The touchscreen mode for a click count setting: 0 (off) for two or more clicks. */
        public int getConvertedMode(int clickCount) {
            return clickCount >= 2 ? 0 : clickCount;
        }
    }

    /** The model of the table: one row per item, one column per Column. */
    public class CRUDTableModel extends AbstractTableModel {
        List<T> items = new ArrayList<>();

        public List<T> getItems() {
            return items;
        }

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return tableColumns.size();
        }

        @Override
        public String getColumnName(int column) {
            return tableColumns.get(column).getHeader();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return tableColumns.get(column).getType();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object getValueAt(int row, int column) {
            return tableColumns.get(column).getValue(items.get(row));
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return tableColumns.get(column).isEditable();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void setValueAt(Object value, int row, int column) {
            tableColumns.get(column).onCellEdited(items.get(row), value);
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * A column: its header, value type and how to read (and, when editable, write) an item's value.
     * A subclass gives getValue; one made from the raw type may declare it for its item type, and
     * is then called through that declaration.
     */
    public abstract class Column<V> {
        private final Class<V> type;
        private String header;
        private final boolean hidden;

        public Column(AbstractCRUDTable<T> table, Class<V> type, String header) {
            this(table, type, header, false);
        }

        public Column(AbstractCRUDTable<T> table, Class<V> type, String header, boolean hidden) {
            this.type = type;
            this.header = header;
            this.hidden = hidden;
        }

        @SuppressWarnings("unchecked")
        public V getValue(T item) {
            return (V) callDeclared("getValue", item, null, false);
        }

        public boolean isEditable() {
            return false;
        }

        public void onCellEdited(T item, V value) {
            callDeclared("onCellEdited", item, value, true);
        }

        /** Calls the subclass's own method of that name declared for the item's type. */
        private Object callDeclared(String name, Object item, Object value, boolean withValue) {
            for (Class<?> c = getClass(); c != null && c != Column.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    int n = withValue ? 2 : 1;
                    if (m.getName().equals(name) && m.getParameterCount() == n && !m.isBridge()
                        && m.getParameterTypes()[0] != Object.class
                        && (item == null || m.getParameterTypes()[0].isInstance(item))) {
                        try {
                            m.setAccessible(true);
                            return withValue ? m.invoke(this, item, value) : m.invoke(this, item);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            return null;
        }

        public Class<V> getType() {
            return type;
        }

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public boolean isHidden() {
            return hidden;
        }

        /** Whether the column shows in the table (see updateColumns). */
        public boolean isVisible() {
            return true;
        }

        /** Whether the column's values are picked from a list of its loadOptions. */
        public boolean isLoadOptions() {
            return false;
        }

        public List<V> loadOptions() throws Exception {
            return new ArrayList<>();
        }
    }

    /** The editor of a column that loads its options: a list of them, loaded as an edit starts. */
    private class OptionsEditor extends DefaultCellEditor {
        private final Column<?> column;

        OptionsEditor(Column<?> column) {
            super(new JComboBox<>());
            this.column = column;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col) {
            try {
                ((JComboBox<Object>) getComponent()).setModel(new DefaultComboBoxModel<>(column.loadOptions().toArray()));
            } catch (Exception e) {
                LOG.error("Unable to load the options of " + column.getHeader() + ".", e);
            }
            return super.getTableCellEditorComponent(table, value, selected, row, col);
        }
    }

    /** Shows the visible columns only, in their order. */
    public void updateColumns() {
        if (table == null) {
            return;
        }
        javax.swing.table.TableColumnModel cm = table.getColumnModel();
        while (cm.getColumnCount() > 0) {
            cm.removeColumn(cm.getColumn(0));
        }
        for (int i = 0; i < tableColumns.size(); i++) {
            if (tableColumns.get(i).isVisible()) {
                javax.swing.table.TableColumn tc = new javax.swing.table.TableColumn(i);
                tc.setHeaderValue(tableColumns.get(i).getHeader());
                if (tableColumns.get(i).isLoadOptions()) {
                    tc.setCellEditor(new OptionsEditor(tableColumns.get(i)));
                }
                cm.addColumn(tc);
            }
        }
    }
}

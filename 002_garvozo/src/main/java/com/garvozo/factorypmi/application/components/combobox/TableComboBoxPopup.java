/*
 * Shows a combo box's dataset as a table inside its drop-down popup instead of a plain list. Each
 * time the popup bounds are computed, the table's model, header, row height, hidden columns and
 * column widths are rebuilt from the combo box, so the size follows the current data and settings.
 * The inherited list shares the table's selection model, and a double click on a row selects that
 * index in the combo box and closes the popup. The setter methods ignore their arguments and only
 * re-show an open popup to force that rebuild.
 */
package com.garvozo.factorypmi.application.components.combobox;

import com.garvozo.factorypmi.application.components.PMIComboBox;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.table.DatasetTableModel;
import com.garvozo.ignition.common.Dataset;
import com.jidesoft.grid.TableUtils;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.JTableHeader;

public class TableComboBoxPopup extends BasicComboPopup {

    private final PMIComboBox comboBox;
    private final JTable table;

    public TableComboBoxPopup(PMIComboBox comboBox) {
        super(comboBox);
        super.setBorder(BorderFactory.createEmptyBorder());
        
        this.comboBox = comboBox;

        // The table starts without data; computePopupBounds installs a model on every layout.
        table = new JTable(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        scroller.setViewportView(table);
        // Sharing one selection model keeps the inherited list's selection and the table's
        // selected row the same.
        list.setSelectionModel(table.getSelectionModel());
        
        Listen.toDoubleClick(table, () -> {
            // The table row index is passed straight to the combo box as its selected index.
            comboBox.setSelectedIndex(table.getSelectedRow());
            hide();
        });
    }

    @Override
    protected JScrollPane createScroller() {
        return new JScrollPane(null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    @Override
    protected Rectangle computePopupBounds(int x, int y, int width, int height) {

        var tableModel = new DatasetTableModel(comboBox.getData());

        table.setModel(tableModel);
        table.setTableHeader(comboBox.isShowTableHeader() ? new JTableHeader(table.getColumnModel()) : null);
        table.setRowHeight(comboBox.getEffectiveRowHeight());
        table.createDefaultColumnsFromModel();

        // Columns are removed from the highest index down, so one removal never shifts the
        // position of a later one; for example "1,3" removes 3 then 1. An index past the current
        // column count throws and is skipped.
        for (int columnToHide : getHiddenColumns()) {
            try {
                table.removeColumn(table.getColumnModel().getColumn(columnToHide));
            } catch (java.lang.IndexOutOfBoundsException e) {}
        }

        int maxWidth = comboBox.getMaxTableWidth();
        int maxHeight = comboBox.getMaxTableHeight();

        int visibleColumnCount = table.getColumnModel().getColumnCount();

        int headerHeight = 25;
        
        int[] minWidths = new int[visibleColumnCount];
        // For example, maxWidth 400 with 3 visible columns gives floorDiv(372, 3) = 124 per
        // column; without a max, a width of 220 with 2 columns gives 100 each.
        if (maxWidth > 0) {
            // divide the remaining width evenly between the visible columns
            Arrays.fill(minWidths, Math.floorDiv(maxWidth - 28, Math.max(1, visibleColumnCount)));
        } else {
            Arrays.fill(minWidths, Math.floorDiv(width - 20, Math.max(1, visibleColumnCount)));
        }

        int[] maxWidths = new int[visibleColumnCount];
        Arrays.fill(maxWidths, comboBox.getMaxTableWidth());

        TableUtils.autoResizeAllColumns(table, minWidths, maxWidths, true, false);

        // When no positive max width is set, the popup takes the combo box's own width.
        int calcWidth = (maxWidth > 0) ? maxWidth : Math.max(maxWidth, comboBox.getWidth());
        
        // For example, with the header shown, row height 20, a maximum row count of 8 and 3 rows:
        // 25 + 60 + the horizontal scroll bar's height.
        int idealHeight = (comboBox.isShowTableHeader() ? headerHeight : 0) +
                (comboBox.getEffectiveRowHeight() * Math.min(comboBox.getMaximumRowCount(), tableModel.getRowCount())) +
                scroller.getHorizontalScrollBar().getHeight();
        
        int calcHeight = (maxHeight > 0) ? Math.min(idealHeight, maxHeight) : idealHeight;

        return super.computePopupBounds(x - 3, y, calcWidth - 2, calcHeight);
    }

    // The table settings are read from the combo box each time the popup is laid out; a change
    // while the popup is open lays it out again.
    public void setShowHeader(boolean showHeader) {
        relayout();
    }

    public void setHideColumns(List<Integer> columns) {
        relayout();
    }

    public void setMaxWidth(int maxWidth) {
        relayout();
    }

    public void setMaxHeight(int maxHeight) {
        relayout();
    }

    private void relayout() {
        // A hidden popup needs nothing here, since showing it computes the bounds anyway.
        if (isVisible()) {
            hide();
            show();
        }
    }

    /**
     * Keeps only entries that parse as integers inside the dataset's column range; with 3 columns,
     * "0,2,x,5" yields [2, 0]. A null setting or missing data yields an empty list.
     */
    private List<Integer> getHiddenColumns() {

        // parse the comma separated column indices to hide, sorted in descending order
        List<Integer> columnsToHide = new ArrayList<>();
        String hideTableColumns = comboBox.getHideTableColumns();
        if (hideTableColumns != null) {
            String[] cols = hideTableColumns.split(",");
            Dataset comboData = comboBox.getData();
            for (String col : cols) {
                try {
                    int tmp = Integer.parseInt(col);
                    if (comboData != null && comboData.getColumnCount() > 0 && (tmp >= 0 && tmp < comboData.getColumnCount())) {
                        columnsToHide.add(tmp);
                    }
                } catch (Exception ignored) {}
            }
        }
        columnsToHide.sort(Comparator.reverseOrder());
        return columnsToHide;
    }

}

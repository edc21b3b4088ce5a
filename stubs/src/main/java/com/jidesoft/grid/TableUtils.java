// Stand-in for JIDE Grids (commercial, not served): table helpers: save and restore the column layout (order,
// widths, visibility) as a string, and fit columns to their content.
package com.jidesoft.grid;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class TableUtils {
    private TableUtils() {
    }

    /**
     * The column layout as text: the model's column count, the total width, then for each visible
     * column in view order its header, view index, maximum, minimum and preferred width and width,
     * tab-separated, ended by an empty field.
     */
    public static String getTablePreferenceByName(JTable table) {
        TableColumnModel cm = table.getColumnModel();
        StringBuilder sb = new StringBuilder().append(table.getModel().getColumnCount()).append('\t')
            .append(cm.getTotalColumnWidth());
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn c = cm.getColumn(i);
            sb.append('\t').append(c.getHeaderValue()).append('\t').append(i).append('\t').append(c.getMaxWidth())
                .append('\t').append(c.getMinWidth()).append('\t').append(c.getPreferredWidth()).append('\t')
                .append(c.getWidth());
        }
        return sb.append("\t\t").toString();
    }

    /**
     * Applies a layout from getTablePreferenceByName: the named columns in that order and width;
     * columns it does not name are hidden. Text of another form, or naming no column of the table,
     * is ignored.
     */
    public static void setTablePreferenceByName(JTable table, String preference) {
        if (preference == null) {
            return;
        }
        String[] parts = preference.split("\t", -1);
        List<String> names = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        for (int i = 2; i + 5 < parts.length && !parts[i].isEmpty(); i += 6) {
            try {
                sizes.add(new int[]{Integer.parseInt(parts[i + 2].trim()), Integer.parseInt(parts[i + 3].trim()),
                    Integer.parseInt(parts[i + 4].trim()), Integer.parseInt(parts[i + 5].trim())});
            } catch (NumberFormatException e) {
                break;
            }
            names.add(parts[i]);
        }
        TableColumnModel cm = table.getColumnModel();
        List<TableColumn> all = new ArrayList<>();
        for (int i = 0; i < table.getModel().getColumnCount(); i++) {
            TableColumn existing = null;
            for (int j = 0; j < cm.getColumnCount(); j++) {
                if (cm.getColumn(j).getModelIndex() == i) {
                    existing = cm.getColumn(j);
                }
            }
            if (existing == null) {
                existing = new TableColumn(i);
                existing.setHeaderValue(table.getModel().getColumnName(i));
            }
            all.add(existing);
        }
        List<TableColumn> wanted = new ArrayList<>();
        List<int[]> wantedSizes = new ArrayList<>();
        for (int k = 0; k < names.size(); k++) {
            for (TableColumn c : all) {
                if (!wanted.contains(c) && String.valueOf(c.getHeaderValue()).equals(names.get(k))) {
                    wanted.add(c);
                    wantedSizes.add(sizes.get(k));
                    break;
                }
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        while (cm.getColumnCount() > 0) {
            cm.removeColumn(cm.getColumn(0));
        }
        for (int k = 0; k < wanted.size(); k++) {
            TableColumn c = wanted.get(k);
            int[] size = wantedSizes.get(k);
            c.setMaxWidth(size[0]);
            c.setMinWidth(size[1]);
            c.setPreferredWidth(size[2]);
            c.setWidth(size[3]);
            cm.addColumn(c);
        }
    }

    /** The layout as text, by column index (see getTablePreferenceByName). */
    public static String getTablePreference(JTable table) {
        return getTablePreferenceByName(table);
    }

    public static void setTablePreference(JTable table, String preference) {
        setTablePreferenceByName(table, preference);
    }

    /** Makes each column as wide as its widest cell (and header, when asked). */
    public static void autoResizeAllColumns(JTable table, boolean includeHeader) {
        for (int c = 0; c < table.getColumnCount(); c++) {
            autoResizeColumn(table, c, includeHeader);
        }
    }

    /**
     * Fits each column to its content (and header), kept within its minimum and maximum width
     * (a width of 0 or less, or a missing entry, sets no bound); with visibleRowsOnly only the rows
     * in view are measured.
     */
    public static void autoResizeAllColumns(JTable table, int[] minWidths, int[] maxWidths, boolean includeHeader,
                                            boolean visibleRowsOnly) {
        java.awt.Rectangle view = table.getVisibleRect();
        int first = visibleRowsOnly ? Math.max(0, table.rowAtPoint(view.getLocation())) : 0;
        int last = visibleRowsOnly ? table.rowAtPoint(new java.awt.Point(view.x, view.y + view.height - 1)) : -1;
        if (last < 0) {
            last = table.getRowCount() - 1;
        }
        for (int c = 0; c < table.getColumnCount(); c++) {
            int width = 15;
            if (includeHeader && table.getTableHeader() != null) {
                TableCellRenderer hr = table.getColumnModel().getColumn(c).getHeaderRenderer();
                if (hr == null) {
                    hr = table.getTableHeader().getDefaultRenderer();
                }
                Component h = hr.getTableCellRendererComponent(table, table.getColumnModel().getColumn(c).getHeaderValue(),
                    false, false, -1, c);
                width = Math.max(width, h.getPreferredSize().width + 4);
            }
            for (int r = first; r <= last; r++) {
                Component comp = table.prepareRenderer(table.getCellRenderer(r, c), r, c);
                width = Math.max(width, comp.getPreferredSize().width + table.getIntercellSpacing().width + 4);
            }
            if (minWidths != null && c < minWidths.length && minWidths[c] > 0) {
                width = Math.max(width, minWidths[c]);
            }
            if (maxWidths != null && c < maxWidths.length && maxWidths[c] > 0) {
                width = Math.min(width, maxWidths[c]);
            }
            TableColumn tc = table.getColumnModel().getColumn(c);
            tc.setPreferredWidth(width);
            tc.setWidth(width);
        }
    }

    public static int autoResizeColumn(JTable table, int column, boolean includeHeader) {
        int width = 15;
        if (includeHeader && table.getTableHeader() != null) {
            TableCellRenderer hr = table.getColumnModel().getColumn(column).getHeaderRenderer();
            if (hr == null) {
                hr = table.getTableHeader().getDefaultRenderer();
            }
            Component h = hr.getTableCellRendererComponent(table, table.getColumnModel().getColumn(column).getHeaderValue(),
                false, false, -1, column);
            width = Math.max(width, h.getPreferredSize().width + 4);
        }
        for (int r = 0; r < table.getRowCount(); r++) {
            Component comp = table.prepareRenderer(table.getCellRenderer(r, column), r, column);
            width = Math.max(width, comp.getPreferredSize().width + table.getIntercellSpacing().width + 4);
        }
        TableColumn tc = table.getColumnModel().getColumn(column);
        tc.setPreferredWidth(width);
        tc.setWidth(width);
        return width;
    }
}

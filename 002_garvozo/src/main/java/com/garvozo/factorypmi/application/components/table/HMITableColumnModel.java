package com.garvozo.factorypmi.application.components.table;

import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.util.gui.table.ColumnHeaderInfo;
import com.garvozo.ignition.common.TypeUtilities;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a table column model that reflects the actual contents of the table.
 */
public class HMITableColumnModel extends DefaultTableColumnModel implements TableModelListener {

    /**
     * The table related to the model we're working with.
     */
    protected PMITable table;

    /**
     * Creates a default column model, suitable for use
     * with <code>PMITable</code>.
     *
     * @param table the table related to the column model
     */
    public HMITableColumnModel(PMITable table) {
        // Registers itself on the current model only; a model swapped in later is not listened to.
        this.table = table;
        setColumnSelectionAllowed(false);
        table.getModel().addTableModelListener(this);
        autoCreate();
    }

    /**
     * Removes all columns and recreates the visible ones from the table model.
     */
    public void autoCreate() {
        // Removed from the end so indices of the columns still to remove stay valid.
        for (int i = super.getColumnCount() - 1; i >= 0; i--) {
            super.removeColumn(super.getColumn(i));
        }

        TableModel tm = table.getModel();
        for (int i = 0; i < tm.getColumnCount(); i++) {
            String id = table.getColumnId(i);
            ColumnAttributes attr = table.getColumnAttributes(id);
            // Hidden columns get no TableColumn, but visible ones keep their model index i, so the
            // view column count can be lower than the model's.
            if (attr.isHidden()) continue;

            TableColumn tc = new TableColumn(i);

            String display;
            // A blank label falls back to the column id as the header text.
            if (StringUtils.isNotEmpty(attr.getLabel())) {
                display = attr.getLabel();
            } else {
                display = id;
            }

            ColumnHeaderInfo chi = new ColumnHeaderInfo(display, i) {
                // Translated on every toString, so the header follows the current language without
                // rebuilding the columns.
                public String toString() {
                    return TranslationUtils.t(table,
                            TypeUtilities.toString(super.getDisplay()));
                }
            };

            chi.setSortable(attr.isSortable());
            int headerAlign = attr.getHeaderAlignment();
            // Auto header alignment means centered, unlike cell alignment, which depends on the
            // type.
            if (headerAlign == TableColumnAttributes.ALIGN_AUTO) {
                headerAlign = TableColumnAttributes.ALIGN_CENTER;
            }
            chi.setHeaderAlignment(headerAlign);
            tc.setHeaderValue(chi);
            tc.setCellRenderer(table.getRenderer());
            tc.setIdentifier(id);
            tc.setPreferredWidth(attr.getWidth());

            addColumn(tc);
        }

        // Make sure we have at least one column when the model has none
        if (tm.getColumnCount() == 0) {
            // A placeholder keeps the header from collapsing; it has no identifier, so the next
            // tableChanged with columns sees a mismatch and rebuilds.
            TableColumn tc = new TableColumn();
            tc.setHeaderValue(new ColumnHeaderInfo("(No Data)", 0));
            addColumn(tc);
        }
    }

    /**
     * Returns a string representation of this table column model. This method
     * is intended to be used for debugging purposes.
     *
     * @return a string representation of this <code>HMITableColumnModel</code>
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HMITableColumnModel [");

        for (int c = 0; c < super.getColumnCount(); c++) {
            TableColumn tc = super.getColumn(c);
            sb.append("(\"" + tc.getHeaderValue() + "\", " + tc.getPreferredWidth() + "), ");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * When the table model sends a tableChanged event, the columns are recreated
     * if the visible columns of the model no longer match this column model.
     *
     * @param e the new table model changed event
     */
    public void tableChanged(TableModelEvent e) {
        TableModel tm = (TableModel) e.getSource();

        // Counts hidden entries among all stored attributes, which can include ids not in the
        // current model.
        int numHidden = 0;
        if (table.getColumnAttributes() != null) {
            for (ColumnAttributes attr : table.getColumnAttributes().values()) {
                if (attr.isHidden()) numHidden++;
            }
        }


        int numVisibleCols = tm.getColumnCount() - numHidden;
        boolean columnsHaveChanged = false;
        if (numVisibleCols != super.getColumnCount()) {
            columnsHaveChanged = true;
        } else {
            //Loop through visible columns, ensure each model id corresponds to an id of the column in the column model
            int columnModelPosition = 0;
            // The column model holds only the visible columns in model order, so a separate
            // position walks it alongside the model index.
            for (int i = 0; i < tm.getColumnCount(); i++) {
                Object modelId = table.getColumnId(i);
                ColumnAttributes attr = table.getColumnAttributes(modelId);
                if (!attr.isHidden()) {
                    TableColumn tc = super.getColumn(columnModelPosition);
                    // A matching count with a changed id order, e.g. two columns swapped, still
                    // forces a rebuild.
                    if (!modelId.equals(tc.getIdentifier())) {
                        columnsHaveChanged = true;
                        break;
                    }
                    columnModelPosition++;
                }
            }
        }

        if (columnsHaveChanged) {
            autoCreate();
        }
    }

}

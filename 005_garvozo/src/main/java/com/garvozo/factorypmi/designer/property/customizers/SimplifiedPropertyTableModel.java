/*
 * Property table model for a single bean that never uses custom row editors and keeps rows in
 * their filtered order instead of sorting. setTable must be called before setObject. setObject
 * commits any cell edit in progress on that table, or cancels it if the commit is refused, before
 * switching beans.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.chart.PropertySelfDescriber;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.property.PropertyTableModel;

import javax.swing.JTable;

public class SimplifiedPropertyTableModel extends PropertyTableModel {
    JTable table;

    public SimplifiedPropertyTableModel(VisionDesignerImpl fpmi) {
        super(fpmi);
    }

    @Override
    public boolean isRowCustomEditor(int row) {
        return false;
    }

    @Override
    public void setObject(Object bean) {
        // if there is a row being edited, make sure we save the value!
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            // change didn't go through, cancel the edit
            table.getCellEditor().cancelCellEditing();
        }

        // Only single-bean mode is used, so the multi-selection state is reset on every call.
        this.bean = bean;
        this.multiObject = false;
        this.beans = null;

        // A null bean clears all descriptor state and fires a full refresh, leaving the table
        // empty.
        if (this.bean == null) {
            info = null;
            beanDescriptor = null;
            descriptors = null;
            fireTableDataChanged();
            return;
        }

        // A self-describing bean supplies its own property list, which is wrapped and then
        // filtered with the current filter.
        if (bean instanceof PropertySelfDescriber) {
            PropertySelfDescriber psd = (PropertySelfDescriber) bean;
            info = new MultiBeanInfo(psd.getProperties());
            beanDescriptor = null;
            filterTable(getFilter());
        }
    }

    @Override
    public void sortTable(int sort) {
        // The sort argument is ignored, and the rows are just refreshed in their existing order.
        fireTableDataChanged();
    }

    public void setTable(JTable table) {
        this.table = table;
    }
}

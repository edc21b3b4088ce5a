/*
 * Makes one cell of a component's Dataset-typed bean property searchable and replaceable. The cell
 * is found by a fixed row index and column name. Its value is read through the property's read
 * method and written by building a new dataset with the cell changed, which is then set through
 * the write method. Every failure during writing becomes an IllegalArgumentException carrying a
 * message.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Component;
import java.beans.PropertyDescriptor;

import javax.swing.Icon;

public class DatasetPropertySearchObject implements SearchObject {
    CachedComponent comp;
    int row;
    String col;
    PropertyDescriptor property;

    public DatasetPropertySearchObject(CachedComponent comp, PropertyDescriptor property, int row, String col) {
        this.comp = comp;
        this.property = property;
        this.row = row;
        this.col = col;
    }

    public Icon getIcon() {
        return IconUtil.getIcon("table");
    }

    public String getOwnerName() {
        // The label takes the form "window - component.property[row,"col"]". For example, row 3 of
        // column Name on property data reads data[3,"Name"].
        return String.format("%s - %s.%s[%d,\"%s\"]",
                    comp.getWindowPath(), comp.getComponentPath(), property.getName(), row, col);
    }

    public String getName() {
        return "Dataset Cell";
    }

    public String getText() {
        try {
            Component component = comp.component();
            if (component == null)
                return "";
            Dataset ds = (Dataset)property.getReadMethod().invoke(component);
            return ds == null ? "" : TypeUtilities.toString(ds.getValueAt(row, col));
        } catch (Exception ignored) { }
        return "";
    }

    public void setText(String value) throws IllegalArgumentException {
        Component component;
        try {
            component = comp.component();
        } catch (WindowLockedException e) {
            component = null;
        }

        // A locked window or a missing component makes a replace a silent no-op rather than an
        // error.
        if (component == null)
            return;
        Dataset ds;
        try {
            ds = (Dataset)property.getReadMethod().invoke(component);
            if (ds == null)
                throw new IllegalArgumentException("Unable to set dataset cell - dataset is gone.");
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unable to find dataset object.", ex);
        }

        // Only the upper bound is checked, because the dataset may have shrunk since the search
        // ran. For example, with 3 rows, row 3 is rejected.
        if (row >= ds.getRowCount())
            throw new IllegalArgumentException("Unable to set dataset cell - row is gone.");
        int colIdx;
        try {
            // The column is matched by name, so a column that moved to a new index is still found.
            colIdx = ds.getColumnIndex(col);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("Unable to set dataset cell - column is gone.");
        }
        Class type = ds.getColumnType(colIdx);

        Object cellValue;
        try {
            // The replacement text is converted to the column's own type. For example, "5" becomes
            // an Integer in an Integer column.
            cellValue = TypeUtilities.coerce(value, type);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(String.format("Unable to cast \"%s\" as a %s",
                                                            value, type.getSimpleName()), e);
        }
        try {
            // The result of setValue is what gets written back through the setter, so the
            // component receives the changed dataset through its property.
            Dataset newDataset = DatasetUtilities.setValue(ds, row, colIdx, cellValue);
            property.getWriteMethod().invoke(component, newDataset);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to set property value.", e);
        }
        comp.changed();
    }

    public void locate() {
        comp.locate();
    }
}

// Stand-in for JIDE Grids (commercial, not served): one row of a property table: a named, typed
// value in a category, with its own cell editor and renderer.
package com.jidesoft.grid;

import javax.swing.CellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class Property implements Row {
    private String name;
    private String displayName;
    private String description;
    private Class<?> type;
    private String category;
    private boolean expert;
    private boolean hidden;
    private boolean preferred;
    private boolean editable = true;

    protected Property() {
    }

    protected Property(String name) {
        this(name, null, null, null);
    }

    protected Property(String name, String description) {
        this(name, description, null, null);
    }

    protected Property(String name, String description, Class<?> type) {
        this(name, description, type, null);
    }

    protected Property(String name, String description, Class<?> type, String category) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.category = category;
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    public boolean hasValue() {
        return getValue() != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isExpert() {
        return expert;
    }

    public void setExpert(boolean expert) {
        this.expert = expert;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The editor of the value cell; null for the table's default for the type. */
    public CellEditor getCellEditor() {
        return null;
    }

    /** The renderer of the value cell; null for the table's default for the type. */
    public TableCellRenderer getTableCellRenderer() {
        return null;
    }

    /** Column 0 is the name, column 1 the value. */
    @Override
    public Object getValueAt(int columnIndex) {
        return columnIndex == 0 ? getDisplayName() : getValue();
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        if (columnIndex == 1) {
            setValue(value);
        }
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return columnIndex == 1 && isEditable();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}

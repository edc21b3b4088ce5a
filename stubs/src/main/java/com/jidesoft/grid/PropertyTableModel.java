// Stand-in for JIDE Grids (commercial, not served): the model of a property table. Properties are
// grouped under category rows; a category row can be collapsed to hide its properties, and
// filterProperty decides which properties get a row at all. Column 0 is the name, column 1 the
// value.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class PropertyTableModel<T extends Property> extends AbstractTableModel {
    /** Category order: as given to setCategories, unknown categories after them. */
    public static final int CATEGORY_ORDER_GIVEN = 0;
    /** Category order: alphabetical. */
    public static final int CATEGORY_ORDER_SORTED = 1;

    private List<T> originalProperties;
    private String[] categories = new String[0];
    private int categoryOrder = CATEGORY_ORDER_GIVEN;
    private final Set<String> collapsed = new HashSet<>();
    /** The visible rows: category rows and properties. */
    private final List<Property> rows = new ArrayList<>();

    public PropertyTableModel() {
        this(new ArrayList<>());
    }

    public PropertyTableModel(List<T> properties) {
        this.originalProperties = properties;
        refresh();
    }

    /** True hides the property. */
    protected boolean filterProperty(T property) {
        return property.isHidden();
    }

    public void setOriginalProperties(List<T> properties) {
        this.originalProperties = properties;
        refresh();
    }

    public List<T> getOriginalProperties() {
        return originalProperties;
    }

    /** Applies the filter again, e.g. after it changed. */
    public void reloadProperties() {
        refresh();
    }

    public void setCategories(String[] categories) {
        this.categories = categories == null ? new String[0] : categories.clone();
    }

    public String[] getCategories() {
        return categories.clone();
    }

    public void setCategoryOrder(int order) {
        this.categoryOrder = order;
        refresh();
    }

    public int getCategoryOrder() {
        return categoryOrder;
    }

    private void refresh() {
        rows.clear();
        Map<String, List<T>> byCategory = new LinkedHashMap<>();
        if (categoryOrder == CATEGORY_ORDER_GIVEN) {
            for (String c : categories) {
                byCategory.put(c, new ArrayList<>());
            }
        }
        if (originalProperties != null) {
            for (T p : originalProperties) {
                if (!filterProperty(p)) {
                    byCategory.computeIfAbsent(categoryOf(p), k -> new ArrayList<>()).add(p);
                }
            }
        }
        List<String> order = new ArrayList<>(byCategory.keySet());
        if (categoryOrder == CATEGORY_ORDER_SORTED) {
            order.sort(String::compareToIgnoreCase);
        }
        for (String c : order) {
            List<T> props = byCategory.get(c);
            if (props.isEmpty()) {
                continue;
            }
            rows.add(new CategoryProperty(c));
            if (!collapsed.contains(c)) {
                rows.addAll(props);
            }
        }
        fireTableDataChanged();
    }

    private static String categoryOf(Property p) {
        return p.getCategory() == null ? "Misc" : p.getCategory();
    }

    public void expandAll() {
        collapsed.clear();
        refresh();
    }

    public void collapseAll() {
        collapsed.clear();
        for (Property p : rows) {
            if (p instanceof CategoryProperty) {
                collapsed.add(p.getName());
            }
        }
        refresh();
    }

    /** Shows or hides the properties of the category row. */
    public void setExpanded(int row, boolean expanded) {
        Property p = rows.get(row);
        if (p instanceof CategoryProperty) {
            if (expanded) {
                collapsed.remove(p.getName());
            } else {
                collapsed.add(p.getName());
            }
            refresh();
        }
    }

    public boolean isExpanded(int row) {
        Property p = rows.get(row);
        return p instanceof CategoryProperty && !collapsed.contains(p.getName());
    }

    public boolean isCategoryRow(int row) {
        return rows.get(row) instanceof CategoryProperty;
    }

    /** The property of the row; for a category row, a property standing for the category. */
    public Property getPropertyAt(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row of the property, or -1 when it has none. */
    public int getPropertyRow(Property property) {
        return rows.indexOf(property);
    }

    /** The property with the name, visible or not. */
    public T getProperty(String name) {
        if (originalProperties != null) {
            for (T p : originalProperties) {
                if (p.getName().equals(name)) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Property" : "Value";
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row).getValueAt(column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Property p = rows.get(row);
        // a value equal to the shown one (a renderer pointed at the cell) sets nothing
        if (p.isCellEditable(column) && !Objects.equals(value, p.getValueAt(column))) {
            p.setValueAt(value, column);
            fireTableRowsUpdated(row, row);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return rows.get(row).isCellEditable(column);
    }

    /** The row standing for a category. */
    static class CategoryProperty extends Property {
        CategoryProperty(String category) {
            super(category, null, null, category);
            setEditable(false);
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public void setValue(Object value) {
        }

        @Override
        public boolean hasValue() {
            return false;
        }
    }
}

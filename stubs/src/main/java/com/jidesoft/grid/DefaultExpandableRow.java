// Stand-in for JIDE Grids (commercial, not served): an expandable row keeping its children in a
// list. Subclasses give the cell values.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DefaultExpandableRow implements ExpandableRow {
    private final List<Row> children = new ArrayList<>();
    private ExpandableRow parent;
    private boolean expanded;

    public void addChild(Row child) {
        children.add(child);
        if (child instanceof ExpandableRow) {
            ((ExpandableRow) child).setParent(this);
        }
    }

    public void removeChild(Row child) {
        children.remove(child);
    }

    @Override
    public List<Row> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public int getChildrenCount() {
        return children.size();
    }

    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public ExpandableRow getParent() {
        return parent;
    }

    @Override
    public void setParent(ExpandableRow parent) {
        this.parent = parent;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** How deep the row sits: 0 for a top row. */
    public int getLevel() {
        int level = 0;
        for (ExpandableRow p = parent; p != null; p = p.getParent()) {
            level++;
        }
        return level;
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return false;
    }
}

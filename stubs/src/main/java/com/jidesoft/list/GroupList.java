// Stand-in for JIDE Grids lists: a list whose elements are shown under their groups; a group row
// (drawn by the group cell renderer) stands above the first element of each group.
package com.jidesoft.list;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class GroupList extends JList<Object> {
    private ListCellRenderer<Object> groupCellRenderer = new DefaultListCellRenderer();
    private ListCellRenderer<? super Object> elementRenderer;

    public GroupList(ListModel<Object> model) {
        super(model);
        super.setCellRenderer(this::render);
    }

    public ListCellRenderer<Object> getGroupCellRenderer() {
        return groupCellRenderer;
    }

    @SuppressWarnings("unchecked")
    public void setGroupCellRenderer(ListCellRenderer<?> renderer) {
        groupCellRenderer = (ListCellRenderer<Object>) renderer;
        repaint();
    }

    @Override
    public void setCellRenderer(ListCellRenderer<? super Object> renderer) {
        elementRenderer = renderer;
        repaint();
    }

    /** The group of the element at that index, or null when the model has no groups. */
    public Object getGroupAt(int index) {
        ListModel<Object> m = getModel();
        return m instanceof AbstractGroupableListModel g && index >= 0 && index < m.getSize() ? g.getGroupAt(index) : null;
    }

    private Component render(JList<?> list, Object value, int index, boolean selected, boolean focus) {
        ListCellRenderer<? super Object> r = elementRenderer != null ? elementRenderer : new DefaultListCellRenderer();
        Component item = r.getListCellRendererComponent(this, value, index, selected, focus);
        Object group = getGroupAt(index);
        if (group == null || (index > 0 && Objects.equals(group, getGroupAt(index - 1)))) {
            return item;
        }
        JPanel cell = new JPanel(new BorderLayout());
        cell.setOpaque(false);
        cell.add(groupCellRenderer.getListCellRendererComponent(this, group, -1, false, false), BorderLayout.NORTH);
        cell.add(item, BorderLayout.CENTER);
        return cell;
    }
}

// Stand-in for JIDE Grids lists: two lists side by side, the elements of a dual list model that
// are not selected and those that are, with buttons that move the chosen elements across.
package com.jidesoft.list;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class DualList extends JPanel {
    private final AbstractDualListModel model;
    private final SideModel available = new SideModel(false);
    private final SideModel chosen = new SideModel(true);
    private final JList<Object> availableList = new JList<>(available);
    private final JList<Object> chosenList = new JList<>(chosen);

    public DualList(AbstractDualListModel model) {
        super(new BorderLayout(6, 0));
        this.model = model;
        // Only two buttons, moving the chosen rows across; JIDE's DualList also has buttons that
        // move all elements or reorder them.
        JButton add = new JButton(">");
        add.setName("dualList.add");
        add.addActionListener(e -> move(availableList, available, true));
        JButton remove = new JButton("<");
        remove.setName("dualList.remove");
        remove.addActionListener(e -> move(chosenList, chosen, false));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(add);
        buttons.add(remove);
        JPanel lists = new JPanel(new GridLayout(1, 2, 6, 0));
        lists.add(new JScrollPane(availableList));
        lists.add(new JScrollPane(chosenList));
        add(lists, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
        model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                refresh();
            }

            public void intervalRemoved(ListDataEvent e) {
                refresh();
            }

            public void contentsChanged(ListDataEvent e) {
                refresh();
            }
        });
    }

    public AbstractDualListModel getModel() {
        return model;
    }

    private void move(JList<Object> from, SideModel side, boolean select) {
        for (int row : from.getSelectedIndices()) {
            int index = side.modelIndex(row);
            if (select) {
                model.addSelectionInterval(index, index);
            } else {
                model.removeSelectionInterval(index, index);
            }
        }
        from.clearSelection();
    }

    private void refresh() {
        available.changed();
        chosen.changed();
    }

    /** One side of the dual list: the model's elements whose selection state matches. */
    private class SideModel extends AbstractListModel<Object> {
        private final boolean selectedSide;

        SideModel(boolean selectedSide) {
            this.selectedSide = selectedSide;
        }

        int modelIndex(int row) {
            int n = -1;
            for (int i = 0; i < model.getSize(); i++) {
                if (model.isSelectedIndex(i) == selectedSide && ++n == row) {
                    return i;
                }
            }
            return -1;
        }

        public int getSize() {
            int n = 0;
            for (int i = 0; i < model.getSize(); i++) {
                if (model.isSelectedIndex(i) == selectedSide) {
                    n++;
                }
            }
            return n;
        }

        public Object getElementAt(int row) {
            return model.getElementAt(modelIndex(row));
        }

        void changed() {
            fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
        }
    }
}

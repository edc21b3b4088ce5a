// Stand-in for the host platform: a list showing each element of a tristate list model as a
// tristate check box; clicking an element moves it to its next state (mixed only when mixed mode
// is on).
package com.garvozo.ignition.designer.gui.tristate;

import com.jidesoft.swing.TristateCheckBox;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TristateCheckboxList<T> extends JList<T> {
    private final DefaultTristateListModel<T> model;
    private boolean mixedModeEnabled;

    public TristateCheckboxList(DefaultTristateListModel<T> model) {
        super(model);
        this.model = model;
        setCellRenderer(new Renderer());
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // a click below the last element is on no element
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint()) && isEnabled()) {
                    int state = model.getState(index);
                    int next;
                    if (state == TristateCheckBox.STATE_UNSELECTED) {
                        next = TristateCheckBox.STATE_SELECTED;
                    } else if (state == TristateCheckBox.STATE_SELECTED && mixedModeEnabled) {
                        next = TristateCheckBox.STATE_MIXED;
                    } else {
                        next = TristateCheckBox.STATE_UNSELECTED;
                    }
                    model.setState(index, next);
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public DefaultTristateListModel<T> getModel() {
        // JList's own model: set before the list's UI registers its listener on it
        return (DefaultTristateListModel<T>) super.getModel();
    }

    public void setMixedModeEnabled(boolean enabled) {
        this.mixedModeEnabled = enabled;
    }

    /** Sets up the check box an element is shown with. */
    protected void configureCheckbox(T item, TristateCheckBox checkbox) {
        checkbox.setText(String.valueOf(item));
    }

    private class Renderer implements ListCellRenderer<T> {
        private final TristateCheckBox box = new TristateCheckBox();

        public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean focus) {
            configureCheckbox(value, box);
            box.setState(model.getState(index));
            box.setEnabled(list.isEnabled());
            box.setOpaque(false);
            return box;
        }
    }
}

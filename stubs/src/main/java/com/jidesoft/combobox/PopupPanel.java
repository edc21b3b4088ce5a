// Stand-in for JIDE Grids combo boxes: the panel a combo box shows as its popup; choosing in it
// sets the combo box's selected item (and may close the popup).
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.Objects;

import javax.swing.JPanel;

public class PopupPanel extends JPanel {
    private Object selectedObject;
    private AbstractComboBox owner;

    public PopupPanel() {
        this(new BorderLayout());
    }

    public PopupPanel(LayoutManager layout) {
        super(layout);
    }

    void setOwner(AbstractComboBox owner) {
        this.owner = owner;
    }

    public Object getSelectedObject() {
        return selectedObject;
    }

    public void setSelectedObject(Object selected) {
        setSelectedObject(selected, false);
    }

    /**
     * Makes the object the chosen one and hands it to the combo box; closes the popup when asked.
     */
    public void setSelectedObject(Object selected, boolean closePopup) {
        if (!Objects.equals(selected, selectedObject)) {
            selectedObject = selected;
            selectedObjectChanged(selected);
            if (owner != null) {
                owner.setSelectedItem(selected);
            }
        }
        if (closePopup && owner != null) {
            owner.hidePopup();
        }
    }

    /** Shows the chosen object in the panel's own controls. */
    protected void selectedObjectChanged(Object selected) {
    }

    /** Shows the combo box's item when the popup opens, without handing it back. */
    void showItem(Object item) {
        if (!Objects.equals(item, selectedObject)) {
            selectedObject = item;
            selectedObjectChanged(item);
        }
    }
}
